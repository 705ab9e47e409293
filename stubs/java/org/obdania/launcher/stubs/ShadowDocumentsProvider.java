/*
 * Stand-in glue for Robolectric, which calls a provider's five-argument query(); DocumentsProvider
 * makes that one final and refuses it. This shadow hands the call to the Bundle form that
 * DocumentsProvider serves, as Android's ContentResolver does.
 */
package org.obdania.launcher.stubs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProvider;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider extends ShadowContentProvider {
    @RealObject private DocumentsProvider provider;

    @Implementation
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return provider.query(uri, projection,
                ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
