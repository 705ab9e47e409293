/*
 * Imports a game folder through the system picker (request 41) from the stub documents provider.
 * Each test waits until the launcher shows success, failure or cancel. setUp selects English,
 * places a game copy at Download/Postal2 and gives the files directory fake free-space figures.
 * The tests check success, failures and a cancel that keep an earlier install, the rules for
 * reading postal2-manifest.sha256, and the return of Postal2.previous at start.
 */
package org.obdania.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdania.launcher.stubs.StorageDocumentsProvider;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class LauncherImportTest {
  private static final String READY = "Ready! Files verified and prepared. Tap Play.";
  /**
   * A prefix; the reason for the failure follows it in the shown text.
   */
  private static final String FAILED = "Could not prepare game: ";
  private File storage;

  @Before public void setUp() throws Exception {
    Language.select(App.app(), "en");
    storage = StorageDocumentsProvider.register();
    App.game(new File(storage, "Download/Postal2"));
    // Reports 4,000,000 blocks with 3,000,000 free and available for the app's files directory.
    ShadowStatFs.registerStats(App.app().getFilesDir(), 4_000_000, 3_000_000, 3_000_000);
  }

  /** Picks the folder in the system picker and returns the launcher's texts once the import ends. */
  private static String importFolder(LauncherActivity launcher, String id) {
    App.click(launcher, "Choose Postal2 folder");
    App.answer(launcher, 41, App.tree(id));
    // Any of the three end states stops the wait; the caller then checks which one appeared.
    App.waitFor(() -> App.texts(launcher).contains(READY) || App.texts(launcher).contains(FAILED)
        || App.texts(launcher).contains("Setup cancelled"), "the import to end");
    return App.texts(launcher);
  }

  /**
   * Upper-case hex, the same form the checksum list is written in.
   */
  private static String sha256(File file) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())))
      hex.append(String.format("%02X", b));
    return hex.toString();
  }

  @Test public void importFromPickedFolderShowsPlay() {
    LauncherActivity launcher = App.launcher();
    String shown = importFolder(launcher, "Download");
    assertTrue(shown, shown.contains(READY) && shown.contains("Play"));
    assertTrue(GameData.ready(App.files("Postal2")));
    assertTrue(new File(App.files("Postal2"), "Mods/Maps").isDirectory());
  }

  @Test public void failedImportShowsItsMessageAndKeepsTheEarlierInstall() throws Exception {
    // This marker in an earlier install must survive every failed import.
    File marker = App.write(new File(App.install(), "Textures/earlier.dat"), "earlier");
    LauncherActivity launcher = App.launcher();
    File source = new File(storage, "Download/Postal2");
    // A folder with Textures but no System.
    App.write(new File(storage, "Empty/Textures/a.dat"), "x");
    assertTrue(importFolder(launcher, "Empty").contains(FAILED + "The selected folder has no System folder."));
    // An all-zero hash, which cannot match Core.u.
    App.write(new File(source, "postal2-manifest.sha256"), "0".repeat(64) + "  System/Core.u\n");
    assertTrue(importFolder(launcher, "Download/Postal2").contains(FAILED + "Checksum mismatch: System/Core.u"));
    new File(source, "System/Core.u").delete();
    // The missing file is reported with a lower-cased path.
    assertTrue(importFolder(launcher, "Download/Postal2").contains(FAILED + "Missing: system/core.u"));
    assertTrue(marker.isFile() && GameData.ready(App.files("Postal2")));
    assertTrue(App.texts(launcher).contains("Play"));
    // No Postal2.importing folder is left behind after a failure.
    assertFalse(App.files("Postal2.importing").exists());
  }

  @Test public void cancelledImportKeepsTheEarlierInstall() throws Exception {
    File marker = App.write(new File(App.install(), "Textures/earlier.dat"), "earlier");
    // An 8 MiB file (8 << 20 = 8,388,608 bytes) makes the copy last long enough for the Cancel
    // click to land during the import.
    Files.write(new File(storage, "Download/Postal2/Textures/big.utx").toPath(), new byte[8 << 20]);
    LauncherActivity launcher = App.launcher();
    App.click(launcher, "Choose Postal2 folder");
    App.answer(launcher, 41, App.tree("Download/Postal2"));
    App.click(launcher, "Cancel setup");
    assertTrue(App.waitForText(launcher, "Setup cancelled. Previous game files were kept.").contains("Play"));
    assertTrue(marker.isFile());
    assertFalse(App.files("Postal2.importing").exists());
    // The cancel ends that import only: a mods copy that follows still runs.
    App.click(launcher, "Open mods folder");
    App.write(new File(storage, "Documents/Postal2/Mods/Maps/Town.fuk"), "map");
    App.answer(launcher, 43, App.tree("Documents/Postal2/Mods"));
    App.waitForText(launcher, "Copied 1 mod package(s).");
  }

  @Test public void checksumListRules() throws Exception {
    File source = new File(storage, "Download/Postal2");
    File list = new File(source, "postal2-manifest.sha256");
    String core = sha256(new File(source, "System/Core.u"));
    // In order: a hash that is not 64 hex digits, a path with no folder, a path under Saves, the
    // same path twice in different case, only a comment and blank lines, and a listed file the
    // source lacks (reported lower-cased).
    String[][] cases = {
        {"abc  System/Core.u\n", "Checksum list is damaged"},
        {core + "  Core.u\n", "Invalid path in file list"},
        {core + "  Saves/Core.u\n", "Invalid path in file list"},
        {core + "  System/Core.u\n" + core + "  system/core.U\n", "Duplicate file in checksum list"},
        {"# only a comment\n\n", "Empty checksum list"},
        {core + "  System/Extra.u\n", "Missing required file: system/extra.u"},
    };
    LauncherActivity launcher = App.launcher();
    for (String[] c : cases) {
      App.write(list, c[0]);
      String shown = importFolder(launcher, "Download/Postal2");
      assertTrue(c[0] + " gave\n" + shown, shown.contains(FAILED + c[1]));
    }
    // Upper-case hashes, Windows separators, comments and blank lines are accepted.
    App.write(list, "# checksums\r\n\r\n" + core + "  System\\Core.u\r\n"
        + sha256(new File(source, "Maps/Entry.fuk")) + "  maps/entry.fuk\n");
    String shown = importFolder(launcher, "Download/Postal2");
    assertTrue(shown, shown.contains(READY));
  }

  @Test public void previousInstallIsRestoredAtStart() throws Exception {
    // A Postal2.previous present at start is moved back to Postal2 before the screen is shown.
    App.game(App.files("Postal2.previous"));
    LauncherActivity launcher = App.launcher();
    assertTrue(GameData.ready(App.files("Postal2")));
    assertFalse(App.files("Postal2.previous").exists());
    assertTrue(App.texts(launcher).contains("Game files are ready. You can play."));
  }
}
