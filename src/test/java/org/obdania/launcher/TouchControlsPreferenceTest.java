/*
 * Checks that the launcher's touch-controls checkbox writes force_touch to android-mobile.cfg and
 * that the graphics dialog's matching checkbox shows the saved value.
 */
package org.obdania.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsPreferenceTest {
  @Test public void launcherCheckboxWritesForceTouchAndGraphicsDialogShowsIt() throws Exception {
    Language.select(App.app(), "en");
    App.write(App.files("android-mobile.cfg"), "resolution 0.35\nforce_touch 0\nfoliage off\n");
    LauncherActivity launcher = App.launcher();
    App.click(launcher, "Always show touch controls");
    // Only the force_touch line changes; the other lines and their order are kept.
    assertEquals("resolution 0.35\nforce_touch 1\nfoliage off\n", App.read(App.files("android-mobile.cfg")));
    App.click(launcher, "Графика / GPU");
    // Found by its text inside the dialog's view tree.
    CheckBox touch = (CheckBox) App.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
        "Always show touch controls");
    assertTrue(touch.isChecked());
  }
}
