/*
 * Serves the downloaded update package from files/Update as a read-only content URI. getApkFile
 * maps a URI to that one file, and openFile and query both go through it, so any other path fails
 * the same way.
 */
package ru.lorvevel.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves exactly one file, the downloaded update APK, read-only. */
public class ApkProvider extends ContentProvider {
    static final String UPDATE_DIR = "Update";
    static final String APK_NAME = "Lorvevel.apk";
    static final String APK_AUTHORITY = "ru.lorvevel.client.apk";

    public final File getApkFile(Uri uri) throws FileNotFoundException {
        if (!APK_NAME.equals(uri.getLastPathSegment())
                || uri.getPathSegments().size() != 1) {
            throw new FileNotFoundException(uri.toString());
        }
        Context context = getContext();
        File file = new File(new File(context.getFilesDir(), UPDATE_DIR), APK_NAME);
        if (!file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return file;
    }

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly r is refused before the path is even checked.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("read-only");
        }
        return ParcelFileDescriptor.open(getApkFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Answers with one row holding display name and byte size; a bad URI or missing file gives
        // null rather than an exception, and projection, selection and sort order are ignored.
        File file;
        try {
            file = getApkFile(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        MatrixCursor cursor =
                new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {APK_NAME, file.length()});
        return cursor;
    }

    @Override
    public final String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        // Writes of any kind are refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
