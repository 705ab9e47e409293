/*
 * Robolectric tests of the game screen's work around the engine: the achievement tone, routing
 * controller keys, requests the engine leaves as files and the 200 ms poll picks up (donate page,
 * quit hand-off), a memory snapshot on trim, and the notice dialog with its credit view. The
 * helpers start the activity and idle the looper, advance the clock by one poll, and search every
 * window root for a view by label. Methods run in name order because the notice's accepted state
 * lasts for the whole run.
 */
package org.obdania.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

/**
 * The engine stand-in, loaded once for the whole run, asks for the notice until it is accepted:
 * tests that need the notice sort before noticeShownUntilAccepted.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameActivityTest {
  private static ActivityController<GameActivity> start() {
    // setup drives create, start and resume, and the idle then runs anything posted during them.
    ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
    App.idle();
    return game;
  }

  /** One tick of the game screen's 200 ms poll. */
  private static void tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); }

  private static View window(String description) {
    // The notice and the credit sit in windows apart from the activity's content, so each root
    // view the window manager holds is searched.
    for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
      View found = App.find(WindowManagerGlobal.getInstance().getRootView(name), description);
      if (found != null) return found;
    }
    return null;
  }

  @Test public void achievementToneOnlyForNewLinesWhileResumed() throws Exception {
    // "First blood" is in the file before the screen starts, so it counts as already seen and the
    // first tick plays no tone.
    File list = App.write(App.files("android-achievements.txt"), "First blood\n");
    ActivityController<GameActivity> game = start();
    tick();
    assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
    // Pausing stops the poll, so the line appended during the pause plays nothing on that tick.
    game.pause();
    Files.write(list.toPath(), "Second\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    tick();
    assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
    game.resume();
    // After resume the poll finds two lines against the one already seen and plays exactly one
    // tone.
    tick();
    assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
  }

  /** A BUTTON_A press from the device; Robolectric resolves an event's device only when told. */
  private static KeyEvent buttonA(int device) {
    // The arguments are down time 0, event time 0, the action, the key code, repeat 0, meta state
    // 0, the device id and scan code 0.
    KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, device, 0);
    ((ShadowInputEvent) Shadow.extract(event)).setDevice(InputDevice.getDevice(device));
    return event;
  }

  @Test public void controllerButtonsReachTheEngineAndKeyboardsDoNot() {
    InputManager inputs = App.app().getSystemService(InputManager.class);
    // Device 7 is external and reports both gamepad and joystick sources, while device 8 reports
    // only a keyboard.
    shadowOf(inputs).addInputDevice(new InputDevice.Builder().setId(7).setName("Pad").setExternal(true)
        .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
    shadowOf(inputs).addInputDevice(new InputDevice.Builder().setId(8).setName("Keys")
        .setSources(InputDevice.SOURCE_KEYBOARD).build());
    GameActivity game = start().get();
    // dispatchKeyEvent returns true only for the accepted controller, and the keyboard's press is
    // left unhandled.
    assertTrue(game.dispatchKeyEvent(buttonA(7)));
    assertFalse(game.dispatchKeyEvent(buttonA(8)));
    assertFalse(ControllerDevices.accepted(null));
    assertFalse(ControllerDevices.accepted(new InputDevice.Builder().setId(9)
        .setSources(InputDevice.SOURCE_TOUCHSCREEN | InputDevice.SOURCE_MOUSE).build()));
    // A negative id makes isVirtual true, so a gamepad source alone does not pass.
    assertFalse(ControllerDevices.accepted(new InputDevice.Builder().setId(-1)
        .setSources(InputDevice.SOURCE_GAMEPAD).build()));
  }

  @Test public void donateRequestOpensThePageOnce() throws Exception {
    GameActivity game = start().get();
    // The request file is written after start. The next poll opens DonateButton.URL and deletes
    // the file, so a second poll starts nothing.
    App.write(App.files("android-donate-request.txt"), "");
    tick();
    assertEquals(DonateButton.URL, shadowOf(game).getNextStartedActivity().getDataString());
    assertFalse(App.files("android-donate-request.txt").exists());
    tick();
    assertNull(shadowOf(game).getNextStartedActivity());
  }

  @Test public void memorySnapshotOnTrimMemory() throws Exception {
    start().get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
    // The snapshot's reason carries the trim level, and TRIM_MEMORY_RUNNING_LOW is 10, which gives
    // onTrimMemory-10.
    assertTrue(App.read(App.files("android-game-memory.txt")).contains("reason=onTrimMemory-10\n"));
  }

  @Test public void noticeAndCreditInEnglish() throws Exception {
    // The language is chosen before start, because the notice and credit texts are fixed when the
    // screen shows them.
    Language.select(App.app(), "en");
    GameActivity game = start().get();
    AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Help improve the port", shadowOf(notice).getTitle().toString());
    assertTrue(shadowOf(notice).getMessage().toString().startsWith("For crashes, freezes or other problems, send logs on Telegram: @exampledev."));
    View credit = window("Port by Example Dev. Open Telegram");
    assertNotNull(credit);
    credit.performClick();
    // Clicking the credit starts an activity for the Telegram link.
    assertEquals("https://t.me/exampledev", shadowOf(game).getNextStartedActivity().getDataString());
  }

  @Test public void noticeShownUntilAccepted() throws Exception {
    Language.select(App.app(), "ru");
    start();
    AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Помогите улучшить порт", shadowOf(notice).getTitle().toString());
    assertNotNull(window("Port by Example Dev. Открыть Telegram"));
    // The positive button accepts the notice. The idle and tick let the acceptance be stored and
    // the dialog close before the next start.
    notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    App.idle();
    tick();
    assertFalse(notice.isShowing());
    start();
    // A second start shows no new dialog, so the latest dialog is still the one that was accepted.
    assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test public void quitHandsBackToLauncherWhichThanksOnce() throws Exception {
    GameActivity game = start().get();
    // The quit file makes the next poll start LauncherActivity. The Russian thanks text relies on
    // the language chosen by noticeShownUntilAccepted, which runs earlier in name order.
    App.write(App.files("android-quit-thanks.txt"), "");
    tick();
    Intent back = shadowOf(game).getNextStartedActivity();
    assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
    ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class, back).setup();
    AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(thanks).getMessage().toString().startsWith("Спасибо за игру!"));
    // Showing the thanks consumes its file, so a pause and resume bring up no second dialog.
    assertFalse(App.files("android-quit-thanks.txt").exists());
    launcher.pause().resume();
    assertSame(thanks, ShadowAlertDialog.getLatestAlertDialog());
    // The game's hand-off thread ends the process only when it runs as "<package>:game".
    for (Thread thread : Thread.getAllStackTraces().keySet())
      if (thread.getName().equals("PostalExitHandoff")) thread.join();
  }
}
