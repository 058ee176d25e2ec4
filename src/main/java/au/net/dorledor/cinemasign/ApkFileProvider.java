/*
 * Exposes one cached update package from the app cache directory through a read-only content
 * provider. query returns a single row with a fixed display name and the file's current length,
 * getType reports the Android package MIME type for every URI, and openFile hands out a read-only
 * descriptor; insert, delete and update change nothing.
 */
package au.net.dorledor.cinemasign;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class ApkFileProvider extends ContentProvider {
    @Override
    public final boolean onCreate() {
        return true;
    }
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE });
        // Without a context the size column is 0; a missing file also reports 0, since File.length
        // returns 0 for it.
        File apk = getContext() == null ? null : new File(getContext().getCacheDir(),
            "cinema-sign-update.apk");
        cursor.addRow(new Object[] { "cinema-sign-update.apk",
            apk == null ? 0L : apk.length() });
        return cursor;
    }
    @Override
    public final String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }
    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
    @Override
    public final int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode)
        throws FileNotFoundException {
        // Only a last path segment of exactly update.apk is served; any other URI, or a provider
        // with no context, gets FileNotFoundException.
        if (!"update.apk".equals(uri.getLastPathSegment()) ||
            getContext() == null) {
            throw new FileNotFoundException("Unknown update file");
        }
        return ParcelFileDescriptor.open(
            new File(getContext().getCacheDir(), "cinema-sign-update.apk"),
            ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
