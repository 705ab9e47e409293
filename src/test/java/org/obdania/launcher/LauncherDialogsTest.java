/*
 * Drives LauncherActivity under Robolectric through the App helpers to check three dialogs. The
 * graphics panel writes each choice to android-mobile.cfg. The logs dialog turns startup recording
 * off and saves a ZIP report to a document picked through the stub provider. The game-language
 * dialog lists the installed packs and writes android-game-language.cfg for the one picked. Views
 * are found by their shown text, and some labels stay Russian or bilingual even with English
 * selected.
 */
package org.obdania.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdania.launcher.stubs.StorageDocumentsProvider;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class LauncherDialogsTest {
  /**
   * Depth-first over the view tree, so the list follows layout order and index 1 is the second
   * spinner met.
   */
  private static List<Spinner> spinners(View view, List<Spinner> found) {
    if (view instanceof Spinner) found.add((Spinner) view);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) spinners(((ViewGroup) view).getChildAt(i), found);
    return found;
  }

  @Test public void graphicsChoicesAreSaved() throws Exception {
    Language.select(App.app(), "en");
    // A Mali GPU name, so turning auto mode back on applies the Mali preset.
    App.write(App.files("android-gpu-profile.txt"), "ARM Mali-G57");
    LauncherActivity launcher = App.launcher();
    File config = App.files("android-mobile.cfg");
    App.click(launcher, "Графика / GPU");
    View panel = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    // The first click turns auto off, writing auto_gpu 0 and dynamic_resolution 0; the second
    // click turns it back on.
    App.click(panel, "Автоматическая оптимизация (На основе вашего GPU)");
    assertTrue(App.read(config).contains("auto_gpu 0\n"));
    assertTrue(App.read(config).contains("dynamic_resolution 0\n"));
    App.click(panel, "Автоматическая оптимизация (На основе вашего GPU)");
    String auto = App.read(config);
    assertTrue(auto, auto.contains("auto_gpu 1\n") && auto.contains("foliage off\n") && auto.contains("gpu_preset_applied Mali\n"));
    spinners(panel, new ArrayList<>()).get(1).setSelection(2);
    // The spinner posts its selection callback, so the looper must run before the file shows the
    // change.
    App.idle();
    assertTrue(App.read(config).contains("foliage simple\n"));
    // Reset brings back the preset value, foliage off.
    App.click(panel, "Сброс до авто");
    assertTrue(App.read(config).contains("foliage off\n"));
  }

  @Test public void logsToggleRecordingAndSaveReportToPickedFile() throws Exception {
    Language.select(App.app(), "en");
    File storage = StorageDocumentsProvider.register();
    LauncherActivity launcher = App.launcher();
    App.click(launcher, "Logs");
    // Item 0 switches startup recording, and the dialog is rebuilt with the new label; the change
    // takes effect at the next launch.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    assertFalse(Diagnostics.enabled(App.app()));
    AlertDialog logs = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Startup recording: OFF (next launch)", shadowOf(logs).getItems()[0].toString());
    // Item 1 builds the report in the background, so the test polls the screen texts until it is
    // ready.
    shadowOf(logs).clickOnItem(1);
    App.waitFor(() -> App.texts(launcher).contains("Report ready."), "the report");
    // The picker result for request 42 names logs.zip in the stub provider, so the saved ZIP lands
    // in its storage folder.
    App.answer(launcher, 42, android.provider.DocumentsContract.buildDocumentUri(
        StorageDocumentsProvider.AUTHORITY, "logs.zip"));
    App.waitForText(launcher, "Log ZIP saved.");
    try (ZipFile zip = new ZipFile(new File(storage, "logs.zip"))) {
      // device.txt in the report records that recording is off.
      assertTrue(new String(zip.getInputStream(zip.getEntry("device.txt")).readAllBytes(), StandardCharsets.UTF_8)
          .contains("Startup recording: false"));
    }
  }

  @Test public void gameLanguageDialogListsPacksAndConfiguresTheChosenOne() throws Exception {
    Language.select(App.app(), "en");
    File game = App.install();
    // Two .det files under Languages/de/System make a German pack, whose file suffix becomes the
    // extension written below.
    App.write(new File(game, "Languages/de/System/Postal2Game.det"), "Titel=Neues Spiel");
    App.write(new File(game, "Languages/de/System/GameTypes.det"), "Titel=Neues Spiel");
    LauncherActivity launcher = App.launcher();
    App.click(launcher, "Язык / Language: English");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The packs are listed in the order Russian, English, German; in this setup Russian has no
    // game files.
    assertEquals(Arrays.asList("Русский — нет игровых файлов / not installed", "English — текст; озвучка: English",
        "Deutsch — текст; озвучка: English"), Arrays.asList(Arrays.stream(shadowOf(dialog).getItems()).map(Object::toString).toArray()));
    // Picking German writes its code, System folder and extension, and also switches Language to
    // "de".
    shadowOf(dialog).clickOnItem(2);
    assertTrue(App.read(App.files("android-game-language.cfg")).startsWith("code=de\nsystem=Languages/de/System\nextension=det\n"));
    assertEquals("de", Language.code());
  }
}
