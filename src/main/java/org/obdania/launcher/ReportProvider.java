/*
 * Every access goes through report(), which maps the Uri's last path segment to a file in
 * cacheDir/diagnostic-reports and throws FileNotFoundException unless the name matches
 * report-<digits>.zip and the file exists. openFile then hands out a read-only descriptor, and
 * query returns one row of display name and size for the app receiving the share. insert, delete
 * and update change nothing.
 */
package org.obdania.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves, read-only, the report-<digits>.zip files that Diagnostics.collect writes to
 * cacheDir/diagnostic-reports, for the Logs dialog's "Share report". Any other name is refused.
 */
public final class ReportProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }

  private File report(Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    // String.valueOf turns a null segment into the text "null" so that the File can be built
    // before the check, and the check then refuses the null name anyway. The pattern allows no
    // slash, so names such as "../x" or "report-1.zip.bak" are refused before the disk is touched.
    File file = new File(new File(getContext().getCacheDir(), "diagnostic-reports"), String.valueOf(name));
    if (name == null || !name.matches("report-[0-9]+\\.zip") || !file.isFile())
      throw new FileNotFoundException("No report " + name);
    return file;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(report(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) { return "application/zip"; }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    File file;
    // A refused name gives a null cursor instead of throwing.
    try { file = report(uri); } catch (FileNotFoundException refused) { return null; }
    // A null projection means both columns. Any other requested column gets null, so a projection
    // of size and title gives the row {file length, null}.
    String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    Object[] row = new Object[columns.length];
    for (int i = 0; i < columns.length; i++)
      row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName()
          : OpenableColumns.SIZE.equals(columns[i]) ? (Object) file.length() : null;
    MatrixCursor cursor = new MatrixCursor(columns, 1);
    cursor.addRow(row);
    return cursor;
  }

  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
