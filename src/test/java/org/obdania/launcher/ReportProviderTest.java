/*
 * Shares a log report from the launcher's Logs dialog. It then reads the report back through the
 * content URI in the share intent: its type, a ZIP containing device.txt, and a display name equal
 * to the last path segment. Any other name under the reports authority must be refused.
 */
package org.obdania.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ReportProviderTest {
  @Test public void sharedReportOpensThroughTheProviderAndOtherNamesAreRefused() throws Exception {
    Language.select(App.app(), "en");
    LauncherActivity launcher = App.launcher();
    App.click(launcher, "Logs");
    // Item 2 shares the report; it is built in the background, so the test waits for the chooser
    // to start.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    App.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null, "the share chooser");
    // The chooser wraps a send intent, whose EXTRA_STREAM holds the report's URI.
    Intent send = shadowOf(launcher).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    Uri report = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals("application/zip", App.app().getContentResolver().getType(report));
    boolean device = false;
    try (ZipInputStream zip = new ZipInputStream(App.app().getContentResolver().openInputStream(report))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) device |= entry.getName().equals("device.txt");
    }
    assertEquals(true, device);
    try (Cursor row = App.app().getContentResolver().query(report, null, null, null, null)) {
      row.moveToFirst();
      assertEquals(report.getLastPathSegment(), row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
    }
    // The file exists, so its refusal does not come from its absence.
    App.write(App.files("android-language.txt"), "en\n");
    // An unlisted report name, an app file name and an encoded path out of the folder must each
    // fail to open with FileNotFoundException and return a null query.
    for (String other : new String[] {"report-1.zip", "android-language.txt", "..%2F..%2Ffiles%2Fandroid-language.txt"}) {
      Uri uri = Uri.parse("content://org.obdania.launcher.reports/" + other);
      try (InputStream in = App.app().getContentResolver().openInputStream(uri)) {
        fail(other + " was served");
      } catch (FileNotFoundException refused) {
      }
      assertNull(App.app().getContentResolver().query(uri, null, null, null, null));
    }
  }
}
