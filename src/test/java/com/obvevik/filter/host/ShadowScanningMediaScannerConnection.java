package com.obvevik.filter.host;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.net.URLConnection;

/**
 * Host part that Robolectric's scanner leaves out: it records the paths, as Robolectric does, and
 * then, as the media scanner does, adds each existing file to the media provider and calls back
 * with the new row's content URI (null for a file that is not there).
 */
@Implements(MediaScannerConnection.class)
public class ShadowScanningMediaScannerConnection extends ShadowMediaScannerConnection {
    /**
     * Each path is answered once, in order, with the URI of a new row or null; a path scanned
     * twice is inserted twice.
     */
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        // Keeps Robolectric's record of the scanned paths before adding the provider rows.
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        for (String path : paths) {
            Uri uri = null;
            // Only regular files get a row; a missing path or a directory is answered with null.
            if (new File(path).isFile()) {
                // The passed mimeTypes are not used: the type is guessed from the path's extension
                // and is null when the extension is unknown.
                String type = URLConnection.guessContentTypeFromName(path);
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.MIME_TYPE, type);
                // The collection gives the returned URI its form: video types under Video, image
                // types under Images, any other or unknown type under Files.
                Uri collection = type == null ? MediaStore.Files.getContentUri("external")
                        : type.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : type.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Files.getContentUri("external");
                uri = context.getContentResolver().insert(collection, values);
            }
            // A null callback is allowed; the rows are still added.
            if (callback != null) callback.onScanCompleted(path, uri);
        }
    }
}
