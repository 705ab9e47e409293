/*
 * Checks LauncherActivity's main screen under Robolectric, clicking buttons by their text through
 * App helpers. It covers the first-start language chooser and Play, which writes the game's
 * language config and starts GameActivity. It also covers the fallback to Russian when the chosen
 * pack is missing, custom map arguments, copying and toggling mods, the seasonal choice and the
 * donation link. A recorded Vulkan stall must mark the next launch for the OpenGL fallback.
 */
package org.obdania.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdania.launcher.stubs.StorageDocumentsProvider;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
  @Test public void firstStartAsksForLanguageAndEnglishLeadsToMainScreen() throws Exception {
    LauncherActivity launcher = App.launcher();
    // With no android-language.txt yet, the bilingual chooser is shown first.
    assertTrue(App.texts(launcher).contains("Выберите язык / Choose language"));
    App.click(launcher, "English");
    assertEquals("en\n", App.read(App.files("android-language.txt")));
    assertTrue(App.texts(launcher).contains("POSTAL 2  //  GAME SETUP"));
  }

  @Test public void playWritesGameLanguageAndStartsGame() throws Exception {
    Language.select(App.app(), "en");
    App.install();
    LauncherActivity launcher = App.launcher();
    App.click(launcher, "Play");
    // English uses the base System folder with the int extension; the game is then started and the
    // launcher finishes.
    assertTrue(App.read(App.files("android-game-language.cfg")).contains("code=en\nsystem=System\nextension=int\n"));
    assertEquals(GameActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    assertTrue(launcher.isFinishing());
  }

  @Test public void playWithoutTheLanguageFilesFallsBackToRussian() throws Exception {
    // German is selected, but App.install supplies no German pack.
    Language.select(App.app(), "de");
    App.install();
    LauncherActivity launcher = App.launcher();
    App.click(launcher, "Play");
    // Play shows the missing-pack message, saves "ru", starts nothing and redraws the screen in
    // Russian.
    assertEquals(GameLanguages.MISSING, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertEquals("ru\n", App.read(App.files("android-language.txt")));
    assertNull(shadowOf(launcher).getNextStartedActivity());
    assertTrue(App.texts(launcher).contains("Играть"));
  }

  @Test public void customMapIsPassedToTheGame() throws Exception {
    Language.select(App.app(), "en");
    // The dialog lists map files found under the game's Mods/Maps.
    App.pack(new File(App.install(), "Mods/Maps/Town.fuk"));
    LauncherActivity launcher = App.launcher();
    App.click(launcher, "Custom maps");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Town.fuk", shadowOf(dialog).getItems()[0].toString());
    shadowOf(dialog).clickOnItem(0);
    // The map goes in without its .fuk extension after --map, one argument per line of
    // android-args.txt.
    assertEquals("--map\nTown\n", App.read(App.files("android-args.txt")));
    assertEquals(GameActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void modsAreCopiedFromPickedFolderAndToggled() throws Exception {
    Language.select(App.app(), "en");
    File game = App.install();
    // Clicking "Open mods folder" creates Documents/Postal2/Mods in the stub storage.
    File mods = new File(StorageDocumentsProvider.register(), "Documents/Postal2/Mods");
    LauncherActivity launcher = App.launcher();
    App.click(launcher, "Open mods folder");
    assertTrue(mods.isDirectory());
    for (String path : new String[] {"Textures/skin.utx", "System/mod.u", "Maps/Town.fuk"})
      App.write(new File(mods, path), path);
    // Request 43 returns the mods tree; each file is copied to the same subfolder under the game's
    // Mods.
    App.answer(launcher, 43, App.tree("Documents/Postal2/Mods"));
    App.waitForText(launcher, "Copied 3 mod package(s). Restart the game to load them.");
    assertEquals("Maps/Town.fuk", App.read(new File(game, "Mods/Maps/Town.fuk")));
    assertTrue(new File(game, "Mods/Textures/skin.utx").isFile() && new File(game, "Mods/System/mod.u").isFile());
    // The flag file's presence means mods are off, and the button label shows the current state.
    File flag = new File(game, "Mods/disabled.flag");
    App.click(launcher, "MODS: ON — TURN OFF");
    assertTrue(flag.isFile());
    App.click(launcher, "MODS: OFF — TURN ON");
    assertFalse(flag.exists());
  }

  @Test public void seasonalChoiceIsSaved() throws Exception {
    Language.select(App.app(), "en");
    LauncherActivity launcher = App.launcher();
    App.click(launcher, "Seasonal events");
    // Item 3 of the seasonal list is saved as "christmas".
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
    assertEquals("christmas\n", App.read(App.files("android-holiday-mode.txt")));
  }

  @Test public void donateButtonOpensDonationPage() throws Exception {
    Language.select(App.app(), "en");
    LauncherActivity launcher = App.launcher();
    App.click(launcher, "DONATE — Support the project");
    Intent page = shadowOf(launcher).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, page.getAction());
    assertEquals(DonateButton.URL, page.getDataString());
  }

  @Test public void recordedVulkanStallSwitchesNextLaunchToOpenGl() throws Exception {
    Language.select(App.app(), "en");
    App.install();
    // A launch record saying the last start used Vulkan with pid 4242, begun a minute ago.
    App.write(App.files("android-render-attempt.txt"),
        "backend=Vulkan\npid=4242\nstarted=" + (System.currentTimeMillis() - 60_000) + "\n");
    // The stall pattern from GpuFallbackTest: the marker, then three retries at seconds 1 to 3
    // from pid 4242, saved as the startup log.
    StringBuilder log = new StringBuilder("12-16 10:00:00.000  4242  4250 E mali: cmarp_handle_cmar_signals_in_backend\n");
    for (int i = 1; i <= 3; i++)
      log.append("12-16 10:00:0").append(i).append(".000  4242  4250 E mali: issue_work() failed, scheduling resubmission in 500 ms\n");
    App.write(new File(App.files("diagnostics"), "game-startup.log"), log.toString());
    App.click(App.launcher(), "Play");
    // Play reads the record and the log, and writes a confirmed fallback for the next launch.
    assertEquals("confirmed\n", App.read(App.files("android-vulkan-fallback.txt")));
  }
}
