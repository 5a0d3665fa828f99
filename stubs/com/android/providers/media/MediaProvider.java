// Stand-in for Android's media provider (authority "media"), which Robolectric does not have: it
// keeps the MediaStore rows in memory, each with a content URI such as
// content://media/external/video/media/<id>, and a file behind each row (its DATA column, by
// default media/<id> in the app's files dir) that openFile opens for writing and reading. update
// merges values into a row; query answers "column=?" selections and "column [DESC]" orders. There
// is no database, no scanning and no thumbnail.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaProvider extends ContentProvider {
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns._ID, id);
        if (row.getAsString(MediaStore.MediaColumns.DATA) == null) {
            File file = new File(new File(getContext().getFilesDir(), "media"), String.valueOf(id));
            row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * The selection and its args are ignored, so only the row whose id ends the URI changes,
     * unlike the real provider, which applies a selection to a collection URI.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
                                   String[] selectionArgs) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    /**
     * This also ignores the selection, and the row's file is deleted along with the row.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        if (row == null) return 0;
        new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
        return 1;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row;
        synchronized (this) {
            row = rows.get(ContentUris.parseId(uri));
        }
        if (row == null) throw new FileNotFoundException("No media row for " + uri);
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Only a single "column=?" selection is read, compared as text with selectionArgs[0], and the
     * sort takes one column with an optional DESC, where the real provider takes SQL for both.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = new ArrayList<>();
        long id = uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+")
                ? ContentUris.parseId(uri) : -1;
        String column = selection != null ? selection.replace("=?", "").trim() : null;
        for (ContentValues row : rows.values()) {
            if (id != -1 && row.getAsLong(MediaStore.MediaColumns._ID) != id) continue;
            if (column != null && !String.valueOf(row.get(column)).equals(selectionArgs[0])) {
                continue;
            }
            found.add(row);
        }
        if (sortOrder != null) {
            String[] order = sortOrder.trim().split("\\s+");
            Comparator<ContentValues> byColumn = (a, b) -> compare(a.get(order[0]), b.get(order[0]));
            boolean descending = order.length > 1 && order[1].equalsIgnoreCase("DESC");
            found.sort(descending ? byColumn.reversed() : byColumn);
        }
        String[] columns = projection != null ? projection : found.isEmpty()
                ? new String[]{MediaStore.MediaColumns._ID}
                : found.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    private static int compare(Object a, Object b) {
        return a instanceof Number && b instanceof Number
                ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
                : String.valueOf(a).compareTo(String.valueOf(b));
    }
}
