/*
 * Records what the app writes through MediaStore as plain files in the JVM temporary directory, so
 * a test can read the written image back. insert records the display name in names and returns the
 * given URI with a fresh numeric id. file maps that id to a temp file, and openFile opens that
 * file in the requested mode. Queries return no cursor, and delete and update change nothing.
 */
package com.ixnenix.addwatermark.free;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the "media" provider: each inserted image is a file, so that what the app
 * writes through MediaStore can be read back.
 */
public class MediaStoreProvider extends ContentProvider {
    /**
     * Display names in insert order, shared by every instance because the field is static;
     * onCreate empties it.
     */
    static final List<String> names = new ArrayList<>();

    static File file(Uri uri) {
        // parseId reads the last path segment as a number, so only URIs returned by insert, or
        // ones built the same way, map to a file.
        return new File(System.getProperty("java.io.tmpdir"), "media-" + ContentUris.parseId(uri));
    }

    @Override
    public boolean onCreate() {
        // Clearing here means each newly created provider starts with an empty record rather than
        // names left by an earlier test.
        names.clear();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        names.add(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The id is System.nanoTime rather than a counter, so each insert normally names its own
        // file, as media-<id>.
        Uri item = ContentUris.withAppendedId(uri, System.nanoTime());
        // Removes a file left by an earlier run under the same id, so a read-back sees only what
        // the app writes now.
        file(item).delete();
        return item;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns the app's mode string into flags, so a write-mode open creates the
        // missing file.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
