/*
 * Checks, under Robolectric, that the achievements screen lists the recorded titles under an
 * English heading when opened from the launcher, and that it shows the Russian heading and
 * placeholder when no file exists.
 */
package org.obdania.launcher;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AchievementsActivityTest {
  @Test public void listsUnlockedTitlesFromTheLauncher() throws Exception {
    Language.select(App.app(), "en");
    App.write(App.files("android-achievements.txt"), "First blood\nLast one standing\n");
    LauncherActivity launcher = App.launcher();
    App.click(launcher, "Achievements");
    // The screen is built from the Intent that the launcher's "Achievements" click started, so the
    // test also covers that wiring.
    AchievementsActivity screen = Robolectric.buildActivity(AchievementsActivity.class,
        org.robolectric.Shadows.shadowOf(launcher).getNextStartedActivity()).setup().get();
    // App.texts puts one visible text per line, so this also checks that the heading comes before
    // the titles, in file order.
    assertTrue(App.texts(screen).contains("Achievements\nFirst blood\nLast one standing\n"));
  }

  @Test public void showsEmptyTextWithoutFile() throws Exception {
    Language.select(App.app(), "ru");
    AchievementsActivity screen = Robolectric.buildActivity(AchievementsActivity.class).setup().get();
    assertTrue(App.texts(screen).contains("Достижения\nПока нет достижений\n"));
  }
}
