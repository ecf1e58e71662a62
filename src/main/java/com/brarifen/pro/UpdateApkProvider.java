/*
 * Exposes APK files from the app's cache directory to other apps through content URIs. Access is
 * read-only and limited to file names that match a strict pattern. query reports only display name
 * and size, and every write operation throws.
 */
package com.brarifen.pro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateApkProvider extends ContentProvider {
    static final String MIME = "application/vnd.android.package-archive";

    private File file(Uri uri) {
        String name = uri.getLastPathSegment();
        // Accepts a single path segment made of the fixed prefix, three dot-separated groups of
        // 1–5 digits, and ".apk". Any other URI throws, so no other path under or outside the
        // cache is resolved.
        if (uri.getPathSegments().size() != 1 || name == null
                || !name.matches("MyCar-[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}\\.apk"))
            throw new IllegalArgumentException("Invalid update file");
        return new File(getContext().getCacheDir(), name);
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return MIME; }
    @Override public Cursor query(Uri uri,String[] projection,String selection,String[] selectionArgs,String sortOrder) {
        // A null projection defaults to the display-name and size columns.
        File f=file(uri); if(projection==null)projection=new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE};
        MatrixCursor cursor=new MatrixCursor(projection); Object[]row=new Object[projection.length];
        // Requested columns other than these two stay null. A missing file reports size 0, because
        // File.length returns 0.
        for(int i=0;i<projection.length;i++){ if(OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i]=f.getName();
        if(OpenableColumns.SIZE.equals(projection[i])) row[i]=f.length(); }
        cursor.addRow(row); return cursor;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri,String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "rw", "w" and similar modes throw
        // FileNotFoundException.
        if(!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Uri insert(Uri uri,ContentValues values){throw new UnsupportedOperationException();}
    @Override public int delete(Uri uri,String selection,String[]selectionArgs){throw new UnsupportedOperationException();}
    @Override public int update(Uri uri,ContentValues values,String selection,String[]selectionArgs){throw new UnsupportedOperationException();}
}
