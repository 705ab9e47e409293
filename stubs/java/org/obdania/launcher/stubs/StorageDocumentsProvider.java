/*
 * Stand-in for the system's storage document provider (authority
 * com.android.externalstorage.documents), which Robolectric lacks. It serves the folder tree under
 * the storage root that holds the public Documents folder, as on a device, document id = path
 * relative to that root, so the launcher can be handed a folder as the system folder picker would
 * hand it.
 */
package org.obdania.launcher.stubs;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageDocumentsProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

    /** Registers the provider as the system would, and returns the storage root that it serves. */
    public static File register() {
        // Robolectric keeps the public folders apart from the storage root; a device has them in it.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(StorageDocumentsProvider.class).create(info);
        return Environment.getExternalStorageDirectory();
    }

    @Override public boolean onCreate() { return true; }

    private File file(String id) { return new File(Environment.getExternalStorageDirectory(), id); }

    private void add(MatrixCursor cursor, String id) {
        File file = file(id);
        cursor.addRow(new Object[] {id, file.getName(),
                file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream",
                file.isDirectory() ? null : file.length()});
    }

    @Override public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(projection != null ? projection : new String[] {Root.COLUMN_ROOT_ID});
    }

    @Override public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        if (!file(id).exists()) throw new FileNotFoundException(id);
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        add(cursor, id);
        return cursor;
    }

    @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        String[] names = file(parent).list();
        if (names != null) for (String name : names) add(cursor, parent + "/" + name);
        return cursor;
    }

    @Override public boolean isChildDocument(String parent, String id) {
        return id.startsWith(parent + "/");
    }

    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }
}
