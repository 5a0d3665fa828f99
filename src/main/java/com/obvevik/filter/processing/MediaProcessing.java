package com.obvevik.filter.processing;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Class for creating methodChannels in which synchronous tasks
 * are done in background threads
 */
public abstract class MediaProcessing implements MethodChannel.MethodCallHandler {
    private static final String TAG = "MediaProcessing";

    private static final String EC_EXECUTION_ERROR = "ProcessingError";


    private final Context context;
    private final Handler mainHandler;
    private final ExecutorService executorService;

    private MethodChannel channel;

    /**
     * @param context     The application context used for executing some operations inside
     * @param threadCount The number of threads for executing tasks inside the MethodChannel
     * @throws NullPointerException The context is null
     */
    protected MediaProcessing(Context context, int threadCount) {
        // Context must be non-null, because getMainLooper is called on it right away.
        this.context = context;

        this.mainHandler = new Handler(context.getMainLooper());
        // threadCount sets how many calls may run at once; further calls wait in the pool's queue.
        this.executorService = Executors.newFixedThreadPool(threadCount);
    }

    /**
     * Creates the MethodChannel and binds it to the binary messenger
     *
     * @param channelName   The name of the channel that should be bind to the binary messenger
     * @param messenger     The Flutter binary messenger that you want to use for communication
     *                      between Dart and Native code
     */
    @CallSuper
    public MediaProcessing bindMethodChannel(String channelName, BinaryMessenger messenger) {
        // The channel is created only on the first bind, so later binds reuse it and keep the
        // first channel name and messenger.
        if (this.channel == null) {
            BinaryMessenger.TaskQueue taskQueue = messenger.makeBackgroundTaskQueue();
            this.channel = new MethodChannel(messenger, channelName, StandardMethodCodec.INSTANCE, taskQueue);
        }

        // This runs on every bind, so a bind after unbindMethodChannel attaches the handler again.
        this.channel.setMethodCallHandler(this);
        return this;
    }

    /**
     * Removes the MethodCallHandler from the MethodChannel
     *
     * @return Returns itself
     */
    @CallSuper
    public MediaProcessing unbindMethodChannel() {
        // Needs a prior bindMethodChannel, otherwise channel is null and this throws a
        // NullPointerException.
        this.channel.setMethodCallHandler(null);
        return this;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Every call runs on the fixed pool, not on the messenger's task queue thread, so that
        // queue is freed at once and a long call does not block later ones such as progress or
        // cancel queries. Results are posted back through the main handler so the Result is always
        // answered on the main thread.
        this.executorService.submit(() -> {
            try {
                Object r = this.processMethodCall(call.method, call.arguments());

                this.mainHandler.post(() -> result.success(r));
            } catch (NotImplementedException e) {
                // A NotImplementedException maps to notImplemented rather than to an error, so the
                // Dart side can tell an unknown method from a failed one.
                this.mainHandler.post(result::notImplemented);
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error during method call: " + e);
                e.printStackTrace();
                // Any other exception, including a RuntimeException from a subclass, is reported
                // under the single code ProcessingError with the exception as details.
                this.mainHandler.post(() -> result.error(EC_EXECUTION_ERROR, "Unable to complete request", e));
            }
        });
    }

    /**
     * Invokes the corresponding method and returns it's response or throws an
     * {@link NotImplementedException}, if the method does not exists
     *
     * @param method    The method to execute
     * @param arguments Optional method arguments
     * @return If extra output is expected, the corresponding data object gets returned, otherwise null
     * @throws NotImplementedException Thrown, if the method is not implemented
     * @throws Exception               Thrown, if the method throws an exception, it will be transferred out of the method
     *                                 and proceed to the {@link MethodChannel.Result#error(String, String, Object)} method
     */
    @Nullable
    protected abstract Object processMethodCall(String method, Map<String, Object> arguments)
            throws NotImplementedException;

    @NonNull
    protected Context getContext() {
        return this.context;
    }

    /**
     * @return The main thread handler. The object is guaranteed to be non-null
     */
    @NonNull
    protected Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Does a media scan on the given path to make the specific media file available
     * to the android OS gallery. After finishing the process, you will get a callback
     * with a corresponding callback function
     *
     * @param pathToScan  The absolute path to the media file, that should be made available
     *                    at the android OS gallery
     * @param onScanEnded The consumer, that accepts an content URI as parameter; it is only called
     *                    if the media scan was successful
     */
    protected void performMediaScan(String pathToScan, @Nullable Consumer<Uri> onScanEnded) {
        // The callback arrives on a scanner thread, not the main thread; onScanEnded runs only
        // when a URI was produced.
        MediaScannerConnection.scanFile(this.context, new String[]{pathToScan}, null, (path, uri) -> {
            if (uri == null) {
                Log.d(TAG, "performMediaScan(): failed scan for path: " + path);
            } else {
                Log.d(TAG, "performMediaScan(): succeeded scan for path: " + path + ", uri=" + uri);
                if (onScanEnded != null) {
                    onScanEnded.accept(uri);
                }
            }
        });
    }

    /**
     * @return The public external storage directory of the given type on versions before Android Q,
     * otherwise the application's external files directory of the given type
     */
    File getRootDirectory(String directoryType) {
        // Before Android Q the shared public directory is used; from Q on the app-specific
        // directory is used, which needs no storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Environment.getExternalStoragePublicDirectory(directoryType);
        } else {
            return context.getExternalFilesDir(directoryType);
        }
    }

    /**
     * @return Creates and returns the file named fileName + extension inside the given directory, that can be
     * used for operating with other resources like the camera app or gallery
     */
    File makeCacheFile(String path, String fileName, String extension) {
        // If createNewFile throws, the File object is still returned when it was already
        // constructed. An existing file is kept as it is, because createNewFile returns false
        // without changing it.
        File file = null;
        try {
            file = new File(path, fileName + extension);
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }


    /**
     * Creates a content uri for the given file. The file path should point to a location inside the application cache or files
     *
     * @param filePath The file URI path to create the content URI for
     * @return The content URI of the file
     */
    protected Uri getContentUri(String filePath) {
        return getContentUri(new File(filePath));
    }

    protected Uri getContentUri(File file) {
        // The authority must match the provider declared in the app manifest, or getUriForFile
        // throws IllegalArgumentException.
        return FileProvider.getUriForFile(
                getContext(), "com.obvevik.lutmobile2.provider", file);
    }

    /**
     * Tries to get the extension based on a URIs scheme. If the URI is a content:// uri then the information
     * is retrieved through the {@link ContentResolver}, otherwise by parsing the file path of the URI
     *
     * @param uri The URI to extract the file extension from
     * @return The extension without the dot, or null if it cannot be determined
     */
    @Nullable
    protected String getExtension(Uri uri) {
        // Returns null for a content URI whose type the resolver does not know or that has no
        // mapped extension.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver resolver = this.context.getContentResolver();

            // The resolver gives us a mime type like: video/mp4
            final String type = resolver.getType(uri);
            //noinspection ConstantConditions
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        }

        // If scheme is a File
        // This will replace white spaces with %20 and also other special characters. This will avoid returning null values on file name with spaces and special characters.
        return MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
    }
}
