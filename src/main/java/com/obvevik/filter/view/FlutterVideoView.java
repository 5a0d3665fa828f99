/*
 * Flutter platform view that plays a video on a VideoSurfaceView and answers calls on a method
 * channel named after the view id. setVideo has to run first: it records the source URI, prepares
 * a looping MediaPlayer, hands it to the surface view and caches the video size. The playback
 * calls read that player back from the surface view and reply with defaults while none is set. A
 * seek-complete listener resumes playback when wasPlaying is set, which setTime samples before
 * each seek. loadFrameBytes decodes the current frame on a worker thread and replies on the main
 * looper, and dispose releases the player and detaches the handler.
 */
package com.obvevik.filter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.io.ByteArrayOutputStream;

public class FlutterVideoView implements PlatformView, MethodChannel.MethodCallHandler {
    private static final String TAG = "FlutterVideoView";

    private VideoSurfaceView videoSurfaceView;
    private final Context context;
    private final MethodChannel methodChannel;

    private Uri sourceUri;
    private int width;
    private int height;

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = null;
    /**
     * Written by setTime right before each seek and read by the seek-complete listener installed
     * in setVideo.
     */
    private boolean wasPlaying = true;

    /**
     * Last frame decoded by loadFrameBytes, written from its worker thread.
     */
    private Bitmap frameBitmap = null;

    FlutterVideoView(Context context, BinaryMessenger messenger, int id) {
        this.context = context;

        videoSurfaceView = VideoSurfaceView.newInstance(context, null);

        // The view id makes the channel unique per view, e.g. id 3 gives "lutVideoView_3".
        methodChannel = new MethodChannel(messenger, "lutVideoView_" + id);
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public View getView() {
        return videoSurfaceView;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "setVideo":
                setVideo(call, result);
                break;
            case "applyLut":
                applyLut(call, result);
                break;
            case "playVideo":
                playVideo(result);
                break;
            case "stopVideo":
                stopVideo(result);
                break;
            case "setTime":
                setTime(call, result);
                break;
            case "isPlaying":
                isPlaying(result);
                break;
            case "getMaxTime":
                getMaxTime(result);
                break;
            case "getCurrentTime":
                getCurrentTime(result);
                break;
            case "loadFrameBytes":
                loadFrameBytes(result);
                break;
            case "getFrameWidth":
                getFrameWidth(result);
                break;
            case "getFrameHeight":
                getFrameHeight(result);
                break;
            case "finalize":
                // .release() will be invoked in dispose()
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    private void isPlaying(MethodChannel.Result result) {
        MediaPlayer mediaPlayer = videoSurfaceView.getMediaPlayer();
        // Reports false while no player is set.
        result.success(mediaPlayer != null && mediaPlayer.isPlaying());
    }

    /**
     * Does nothing until setVideo has attached a player.
     */
    private void playVideo(MethodChannel.Result result) {
        MediaPlayer mediaPlayer = videoSurfaceView.getMediaPlayer();
        if (mediaPlayer != null) mediaPlayer.start();
        result.success(0);
    }

    private void stopVideo(MethodChannel.Result result) {
        MediaPlayer mediaPlayer = videoSurfaceView.getMediaPlayer();
        if (mediaPlayer != null) mediaPlayer.pause();
        result.success(0);
    }

    /**
     * The state is sampled before seeking, because the listener set in setVideo reads wasPlaying
     * once the seek is done. Without a player there is nothing to seek.
     */
    private void setTime(MethodCall call, MethodChannel.Result result) {
        int time = call.argument("time");
        MediaPlayer mediaPlayer = videoSurfaceView.getMediaPlayer();
        if (mediaPlayer == null) {
            result.success(0);
            return;
        }
        wasPlaying = mediaPlayer.isPlaying();
        // SEEK_CLOSEST, available from API 26, seeks to the nearest frame rather than a sync
        // frame, and older versions fall back to the one-argument seek.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.seekTo(time, MediaPlayer.SEEK_CLOSEST);
        } else {
            mediaPlayer.seekTo(time);
        }
        result.success(0);
    }

    private void getMaxTime(MethodChannel.Result result) {
        MediaPlayer mediaPlayer = videoSurfaceView.getMediaPlayer();
        // Duration in milliseconds, or 0 while no player is set.
        result.success(mediaPlayer != null ? mediaPlayer.getDuration() : 0);
    }

    private void getCurrentTime(MethodChannel.Result result) {
        MediaPlayer mediaPlayer = videoSurfaceView.getMediaPlayer();
        result.success(mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0);
    }

    private void applyLut (MethodCall call, MethodChannel.Result result) {
        byte[] lutData = call.argument("lutData");
        // The bytes go to the surface view as received, and the reply is always success with null.
        videoSurfaceView.applyLut(lutData);
        result.success(null);
    }

    private void setVideo (MethodCall call, MethodChannel.Result result) {
        // The arguments are the path string itself, not a map.
        String path = (String)call.arguments;

        Log.d(TAG, "setVideo(): " + path);
        sourceUri = Uri.parse(path);

        // The layout listener is registered before the player is built, so the surface view's size
        // fields get filled on its next layout pass.
        initVideoSurfaceView();

        // Prepare MediaPlayer object
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            // prepare is synchronous and blocks this call until the source is ready or fails.
            mediaPlayer.setLooping(true);
            mediaPlayer.setDataSource(context, sourceUri);
            mediaPlayer.prepare();

            videoSurfaceView.setPlayer(mediaPlayer);

            // Read after prepare and cached for getFrameWidth and getFrameHeight; if setVideo
            // fails they keep their earlier values, which start at 0.
            width = mediaPlayer.getVideoWidth();
            height = mediaPlayer.getVideoHeight();

            // The listener reads wasPlaying when each seek completes, not when it is installed.
            mediaPlayer.setOnSeekCompleteListener(mp -> {
                if(wasPlaying) {
                    mediaPlayer.start();
                }
            });
        } catch (Exception e) {
            // On failure the new player is released and a toast is shown, the surface view keeps
            // whatever player it had, and the reply is still success.
            mediaPlayer.release();
            Toast.makeText(context, "Exception in setting mediaPlayer: " + e.getMessage() + " URI: " + sourceUri, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        result.success(null);
    }

    private void loadFrameBytes(MethodChannel.Result result) {
        MediaPlayer mediaPlayer = videoSurfaceView.getMediaPlayer();
        // Position is read on the calling thread and converted from ms to µs for getFrameAtTime,
        // e.g. 2500 ms becomes 2500000 µs.
        long timeUs = mediaPlayer != null ? mediaPlayer.getCurrentPosition() * 1000L : 0L;
        // Bound to the main looper so the replies from the worker thread are posted back to the
        // main thread.
        Handler handler = new Handler(context.getMainLooper());
        new Thread(() -> {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context, sourceUri);
                frameBitmap = retriever.getFrameAtTime(timeUs);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Quality 20 keeps the JPEG payload small, and a null frame throws here, which
                // ends in the null reply below.
                frameBitmap.compress(Bitmap.CompressFormat.JPEG, 20, stream);
                byte[] frameBytes =  stream.toByteArray();

                handler.post(() -> result.success(frameBytes));
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure is answered with null rather than an error.
                handler.post(() -> result.success(null));
            } finally {
                // Released in finally so the retriever is freed on both paths; an exception from
                // release is only logged.
                if(retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void getFrameWidth(MethodChannel.Result result) {

        result.success(width);
    }

    private void getFrameHeight(MethodChannel.Result result) {

        result.success(height);
    }

    private void initVideoSurfaceView() {
        Log.d(TAG, "initVideoSurfaceView(): ");
        videoSurfaceView.setVisibility(View.VISIBLE);

        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself on the first callback, so the view size is copied once per
                // setVideo.
                videoSurfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Log.d(TAG, "onGlobalLayout(): width=" + videoSurfaceView.getWidth() + ", height=" + videoSurfaceView.getHeight());
                videoSurfaceView.width = videoSurfaceView.getWidth();
                videoSurfaceView.height = videoSurfaceView.getHeight();
            }
        };
        videoSurfaceView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    public void dispose() {
        Log.d(TAG, "dispose(): ");

        // Unregisters the listener in case it never fired, so it cannot run after disposal.
        videoSurfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        globalLayoutListener = null;

        videoSurfaceView.setVisibility(View.INVISIBLE);
        MediaPlayer mediaPlayer = videoSurfaceView.getMediaPlayer();
        // Releases the player before the handler is detached, so no further calls can reach it.
        if (mediaPlayer != null) mediaPlayer.release();
        methodChannel.setMethodCallHandler(null);
    }
}
