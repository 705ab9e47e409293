/*
 * Test helpers in three groups: creating the Robolectric application, the launcher and fixture
 * files under filesDir; walking a view tree to read its visible texts or to find and click a view
 * by label; and driving the main looper, including polling until work from another thread arrives
 * and answering a pending picker request. The file helpers create parent folders first, and click
 * and waitFor both idle the looper, so posted work has run before the next assertion.
 */
package org.obdania.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.obdania.launcher.stubs.StorageDocumentsProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Drives the app as Android would, and makes the files that a user or the engine would. */
final class App {
  /**
   * Base text for the .int files, which GameLanguagesTest expects intLanguage to report as "en".
   */
  static final String ENGLISH_TEXT = "[Public]\nTitle=Press fire to start a new game\nHint=You can play now, please wait\n";

  static Application app() { return RuntimeEnvironment.getApplication(); }

  static File files(String name) { return new File(app().getFilesDir(), name); }

  static LauncherActivity launcher() { return Robolectric.buildActivity(LauncherActivity.class).setup().get(); }

  /** A minimal complete game folder with English base texts. */
  static File game(File dir) throws IOException {
    // Each package here comes from pack, so it has the leading bytes and the length that
    // GameDataTest shows validate requires. Each asset folder gets one non-empty file, since a
    // folder left empty, such as Music, is refused.
    for (String name : new String[] {"Core", "Engine", "FPSGame", "Postal2Game", "GameTypes"})
      pack(new File(dir, "System/" + name + ".u"));
    write(new File(dir, "System/Default.ini"), "");
    write(new File(dir, "System/User.ini"), "");
    write(new File(dir, "System/Postal2Game.int"), ENGLISH_TEXT);
    write(new File(dir, "System/GameTypes.int"), ENGLISH_TEXT);
    for (String name : new String[] {"Textures", "StaticMeshes", "Animations", "Sounds", "Music"})
      write(new File(dir, name + "/a.dat"), name);
    pack(new File(dir, "Maps/Entry.fuk"));
    return dir;
  }

  /** The installed game, as a finished import leaves it. */
  static File install() throws IOException { return game(files("Postal2")); }

  static void pack(File file) throws IOException {
    // 40 bytes whose first four are fixed and the rest zero. GameDataTest shows that validate
    // refuses a file with a different start, and also a file of only those four bytes.
    byte[] data = new byte[40];
    data[0] = (byte) 0xC1; data[1] = (byte) 0x83; data[2] = 0x2A; data[3] = (byte) 0x9E;
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), data);
  }

  static File write(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /** The texts that a window shows, one per line. */
  static String texts(View view) {
    StringBuilder out = new StringBuilder();
    // A view that is not VISIBLE adds nothing, and neither do its children.
    if (view.getVisibility() != View.VISIBLE) return "";
    // Depth-first in child order, each visible TextView adds its text and a newline, so
    // "Achievements\nFirst blood\n" means the heading came before the title.
    if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
    return out.toString();
  }

  static String texts(Activity activity) { return texts(activity.getWindow().getDecorView()); }

  static View find(View view, String label) {
    if (view.getVisibility() != View.VISIBLE) return null;
    // A view matches on a TextView's exact text or on any view's content description. The first
    // match in depth-first order is returned.
    if (view instanceof TextView && label.equals(((TextView) view).getText().toString())
        || label.equals(String.valueOf(view.getContentDescription()))) return view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), label);
        if (found != null) return found;
      }
    return null;
  }

  /** Taps the visible view that shows or is described by the label. */
  static void click(View root, String label) {
    View view = find(root, label);
    // On failure the message lists the visible texts, showing what was on screen instead.
    assertNotNull("No " + label + " in\n" + texts(root), view);
    view.performClick();
    // The idle runs whatever the click posted to the main looper before the helper returns.
    idle();
  }

  static void click(Activity activity, String label) { click(activity.getWindow().getDecorView(), label); }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Runs the main looper until the condition holds, as the worker's posts arrive. */
  static void waitFor(BooleanSupplier condition, String what) {
    // The limit is 30 seconds of wall-clock time. Each round idles the looper, tests the
    // condition, then sleeps 10 ms so that work posted from other threads can arrive.
    long deadline = System.currentTimeMillis() + 30_000;
    while (true) {
      idle();
      if (condition.getAsBoolean()) return;
      // fail throws an AssertionError, which ends the loop.
      if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  static String waitForText(Activity activity, String text) {
    waitFor(() -> texts(activity).contains(text), text + " in\n" + texts(activity));
    return texts(activity);
  }

  static Uri tree(String id) { return DocumentsContract.buildTreeDocumentUri(StorageDocumentsProvider.AUTHORITY, id); }

  /** Answers the activity's pending request as the system picker would. */
  static void answer(Activity activity, int request, Uri picked) {
    // Takes the latest startActivityForResult, checks its request code, then delivers RESULT_OK
    // with the picked Uri as the Intent data, as onActivityResult would receive it.
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertNotNull("No picker was started", started);
    assertEquals(request, started.requestCode);
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
  }
}
