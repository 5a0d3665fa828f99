package com.obvevik.filter.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import com.android.providers.media.MediaProvider;
import com.squareup.picasso.PicassoProvider;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.IntUnaryOperator;

/**
 * The example host: does the Flutter engine's part (plug-in binding, a messenger that delivers
 * calls to the handler of a channel and waits for the reply on the main looper, a platform-view
 * registry) and the Android system's part that Robolectric leaves out (the manifest's
 * PicassoProvider, the media provider, videos known to the media shadows, started activities).
 */
public final class Host {
    /**
     * Stands for a notImplemented reply; toString keeps printed replies readable.
     */
    public static final Object NOT_IMPLEMENTED = new Object() {
        @Override
        public String toString() {
            return "notImplemented";
        }
    };

    /** A reply given through result.error. */
    public static final class Error {
        public final String code;
        public final String message;
        public final Object details;

        Error(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            this.details = details;
        }

        @Override
        public String toString() {
            return "error " + code + ": " + message
                + (details instanceof Throwable ? " (" + details + ")" : "");
        }
    }

    /**
     * Upper bound on one reply; a video save in the tests has to finish well inside 120 s.
     */
    private static final long REPLY_TIMEOUT_MS = 120_000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<String, PlatformView> views = new HashMap<>();
    private final FlutterPlugin plugin;
    private final FlutterPlugin.FlutterPluginBinding binding;

    /** Starts the app's providers and attaches com.obvevik.filter.(pluginClass) as Flutter would. */
    public Host(String pluginClass) throws ReflectiveOperationException {
        // The authority is the package name + ".com.squareup.picasso", the same as the app's
        // manifest entry.
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // FileProvider keeps the folders it resolved in a static cache, which outlives a test in
        // Robolectric's sandbox while the app's folders don't: start from this app's folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        BinaryMessenger messenger = new BinaryMessenger() {
            @Override
            public TaskQueue makeBackgroundTaskQueue() {
                // The queue is only a token: callAsync runs every handler on the calling thread.
                return new TaskQueue() {};
            }

            @Override
            public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
                // A null handler unregisters the channel, so later calls on it answer
                // MissingPluginException.
                if (handler == null) handlers.remove(channel);
                else handlers.put(channel, handler);
            }
        };
        binding = new FlutterPlugin.FlutterPluginBinding(app, messenger,
            (type, factory) -> factories.put(type, factory) == null);
        // The class name is relative to com.obvevik.filter, for example "PluginController".
        plugin = (FlutterPlugin) Class.forName("com.obvevik.filter." + pluginClass)
            .getDeclaredConstructor().newInstance();
        plugin.onAttachedToEngine(binding);
    }

    public void detach() {
        plugin.onDetachedFromEngine(binding);
    }

    /** Sends the call and waits for its reply. */
    public Object call(String channel, String method, Object arguments) {
        return await(callAsync(channel, method, arguments));
    }

    /** Hands the call to the plug-in object's own onMethodCall, as a channel bound to it would. */
    public Object callPlugin(String method, Object arguments) {
        // Replaces any earlier "plugin" channel; the cast fails if the plug-in doesn't handle
        // method calls.
        handlers.put("plugin", (MethodChannel.MethodCallHandler) plugin);
        return call("plugin", method, arguments);
    }

    /** Sends the call; {@link #await} gives its reply. */
    public Future<Object> callAsync(String channel, String method, Object arguments) {
        CompletableFuture<Object> reply = new CompletableFuture<>();
        // An unknown channel answers at once with the same error code Flutter gives.
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.complete(new Error("MissingPluginException",
                "No implementation found for method " + method + " on channel " + channel, null));
            return reply;
        }
        // The handler may reply at once or later from another thread; the future takes whichever
        // comes.
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.complete(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                reply.complete(new Error(code, message, details));
            }

            @Override
            public void notImplemented() {
                reply.complete(NOT_IMPLEMENTED);
            }
        });
        return reply;
    }

    /** Runs the main looper until the reply has come. */
    public Object await(Future<Object> reply) {
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        try {
            while (!reply.isDone()) {
                // Replies posted to the main thread only arrive when the main looper is idled.
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > deadline)
                    throw new IllegalStateException("no reply in time");
                // Gives worker threads time to run between idles.
                Thread.sleep(2);
            }
            // One last idle runs any main-thread work posted together with the reply before the
            // result is returned.
            shadowOf(Looper.getMainLooper()).idle();
            return reply.get();
        } catch (Exception e) {
            // A timeout, an interruption or a failed future all reach the caller as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /** Creates a platform view through the registered factory; its channel is type_id. */
    public PlatformView view(String type, int id, Object args) {
        PlatformViewFactory factory = factories.get(type);
        if (factory == null)
            throw new IllegalArgumentException("No view factory registered for " + type);
        PlatformView view = factory.create(app, id, args);
        // Stored as type_id, the name viewOf and dispose take; a second view with the same id
        // replaces the first.
        views.put(type + "_" + id, view);
        return view;
    }

    public View viewOf(String name) {
        return views.get(name).getView();
    }

    public void dispose(String name) {
        // Removed on dispose, so disposing the same name twice throws.
        views.remove(name).dispose();
    }

    /** Lays the view out at the size and draws it: what the screen shows. */
    public Bitmap snapshot(String name, int width, int height) {
        View view = viewOf(name);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Makes a video known to the media shadows under each data-source form that the code opens. */
    public void media(String path, int width, int height, int durationMs, int rotation, Bitmap frame) {
        File file = new File(path).getAbsoluteFile();
        List<DataSource> sources = new ArrayList<>();
        sources.add(DataSource.toDataSource(path));
        sources.add(DataSource.toDataSource(app, Uri.parse(path)));
        sources.add(DataSource.toDataSource(app, Uri.fromFile(file)));
        try {
            // The authority has to match the app's FileProvider entry for the content URI to be
            // the one the code opens.
            sources.add(DataSource.toDataSource(app,
                FileProvider.getUriForFile(app, "com.obvevik.lutmobile2.provider", file)));
        } catch (IllegalArgumentException outsideSharedFolders) {
            // only files under the provider's paths have a content URI
        }
        for (DataSource source : sources) {
            ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
            ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
            ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
            ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
            if (frame != null)
                ShadowMediaMetadataRetriever.addFrame(source, 0, frame);
            // The player reports the same duration and prepares with no delay.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        }
    }

    /** The activities that calls started since the last look: share and view intents. */
    public List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        // Each started activity is handed out once, so every call here drains the list.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
            started.add(intent);
        return started;
    }

    public static Map<String, Object> args(Object... keyValuePairs) {
        Map<String, Object> args = new HashMap<>();
        // Keys and values alternate; an odd-length list throws, and every key must be a String.
        for (int i = 0; i < keyValuePairs.length; i += 2)
            args.put((String) keyValuePairs[i], keyValuePairs[i + 1]);
        return args;
    }

    /** Writes the bitmap as PNG into the app's cache folder. */
    public static String png(String fileName, Bitmap bitmap) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** A 25-cube RGBA LUT, red fastest: entry (r,g,b) holds f of each grid value, alpha 255. */
    public static byte[] lut(IntUnaryOperator f) {
        // 25 * 25 * 25 entries of 4 bytes each gives 62,500 bytes.
        byte[] lut = new byte[25 * 25 * 25 * 4];
        int i = 0;
        for (int b = 0; b < 25; b++)
            for (int g = 0; g < 25; g++)
                for (int r = 0; r < 25; r++) {
                    // Maps grid index 0..24 to 0..255 with truncation: 12 gives 127 and 24 gives
                    // 255.
                    lut[i++] = (byte) f.applyAsInt(r * 255 / 24);
                    lut[i++] = (byte) f.applyAsInt(g * 255 / 24);
                    lut[i++] = (byte) f.applyAsInt(b * 255 / 24);
                    lut[i++] = (byte) 255;
                }
        return lut;
    }
}
