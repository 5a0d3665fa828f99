package com.obvevik.filter.processing;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvevik.filter.adapter.AbstractMp4ComposerAdapter;
import com.obvevik.filter.adapter.Mp4ComposerAdapter;
import com.obvevik.filter.adapter.Mp4ComposerAdapterForNew;
import com.obvevik.filter.adapter.Mp4ComposerAdapterForOld;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * This class aids in using {@link Mp4ComposerAdapterForNew} or {@link Mp4ComposerAdapterForOld} from
 * the flutter app and provides various other methods that ease the process of saving the video.
 */
public class VideoProcessing extends MediaProcessing {
    private static final String TAG = "VideoProcessing";
    static final String METHOD_CHANNEL = "filterVideo";

    /**
     * Two threads let a cancel or progress call run while one saveVideo blocks in runBlocking; two
     * concurrent saveVideo calls would overwrite each other's adapter field.
     */
    private static final int THREAD_COUNT = 2;

    /**
     * These values are the status codes returned to Dart in the saveVideo result map.
     */
    private static final int VIDEO_ENCODING_ERROR_NO = 0;
    private static final int VIDEO_ENCODING_ERROR_CANCELED = 1;
    private static final int VIDEO_ENCODING_CANNOT_START = 2;

    private static final String METHOD_CALL_ARGUMENT_VIDEOPATH = "videoPath";
    private static final String METHOD_CALL_ARGUMENT_DSTPATH = "path";
    private static final String METHOD_CALL_ARGUMENT_SAVE_PATH = "savePath";
    private static final String METHOD_CALL_ARGUMENT_SAVE_NAME = "saveName";
 private static final String METHOD_CALL_ARGUMENT_ISNEWCODEC = "isNewCodec";
    private static final String METHOD_CALL_ARGUMENT_ISSCALEVIDEO = "isScaleVideo";
    private static final String METHOD_CALL_ARGUMENT_MAXBITRATE = "maxBitrate";
    private static final String METHOD_CALL_ARGUMENT_LUTDATA = "lutData";


    /**
     * Lock guarding mp4ComposerAdapter, which the encoding thread sets and clears while cancel and
     * progress calls read it from other pool threads.
     */
    private final Object mp4ComposerAdapterCS = new Object();
    private Mp4ComposerAdapter mp4ComposerAdapter = null;
    /**
     * Holds the message of the last failed saveVideo; it is not cleared by a later success.
     */
    private String videoExceptionMessage="";


   //1. ("saveVideo", 视频信息/参数) ,方法名为"..",参数为Map
    //2. Map:videoPath、savePath、saveName、isNewCodec、isScaleVideo、maxBitrate、lutData、
    //2. 返回:Map, status 状态码 {0:成功、1:取消、2:无法开始}


    //3. ("getVideoException") : 获取错误信息
    //4. ( 'getVideoProgress' ) : 返回 转换进度

    //5. ("cancelVideoSave") : 取消视频处理



    /**
     * Creates a new instance of {@link VideoProcessing}
     *
     * @param context The application context for performing some operations such as creating a URI from
     *                a file
     */
    public VideoProcessing(@NonNull Context context) {
        super(context, THREAD_COUNT);
    }


    @Override
    @NonNull
    public VideoProcessing bindMethodChannel(String channelName, BinaryMessenger messenger) {
        super.bindMethodChannel(channelName, messenger);

        return this;
    }

    @Override
    @NonNull
    public VideoProcessing unbindMethodChannel() {
        super.unbindMethodChannel();

        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @Nullable
    protected Object processMethodCall(String method, Map<String, Object> arguments)
            throws NotImplementedException {
        switch (method) {
            case "saveVideo": {
                // Every argument is required; a missing key throws a NullPointerException and a
                // wrong type a ClassCastException, and both come back to Dart as ProcessingError.
                final String videoPath = (String) Objects.requireNonNull(arguments.get(METHOD_CALL_ARGUMENT_VIDEOPATH));
                final String saveFilePath = (String) Objects.requireNonNull(arguments.get(METHOD_CALL_ARGUMENT_SAVE_PATH));
                final String saveFileName = (String) Objects.requireNonNull(arguments.get(METHOD_CALL_ARGUMENT_SAVE_NAME));
                final boolean isNewCodec = (boolean) Objects.requireNonNull(arguments.get(METHOD_CALL_ARGUMENT_ISNEWCODEC));
                final boolean isScaleVideo = (boolean) Objects.requireNonNull(arguments.get(METHOD_CALL_ARGUMENT_ISSCALEVIDEO));
                final int bitrate = (int) Objects.requireNonNull(arguments.get(METHOD_CALL_ARGUMENT_MAXBITRATE));
                final byte[] lutData = (byte[]) Objects.requireNonNull(arguments.get(METHOD_CALL_ARGUMENT_LUTDATA));
                Log.d(TAG, "processMethodCall(): saveVideo videoPath: " + videoPath +
                        ", savePath" + saveFilePath+ ", saveName" + saveFileName
                        + ", isNewCodec: " + isNewCodec + ", isScaleVideo: "+isScaleVideo +", bitrate: " + bitrate);

                return this.saveVideoInCache(videoPath,saveFilePath,saveFileName,lutData,bitrate,isScaleVideo,isNewCodec);
            }
            case "getVideoException": {
                Log.d(TAG, "processMethodCall(): getVideoException ");
                // Returns an empty string until a saveVideo has failed.
                return videoExceptionMessage;
            }
            case "cancelVideoSave": {
                Log.d(TAG, "processMethodCall(): cancelVideoSave ");
                synchronized (this.mp4ComposerAdapterCS) {
                    Log.d(TAG, "processMethodCall(): cancelVideoSave syncronized" );
                    if (this.mp4ComposerAdapter != null) {
                        this.mp4ComposerAdapter.cancel();
                    }
                }
                // Returns 0 even when no encoding is running, so the caller cannot tell whether
                // anything was cancelled.
                return VIDEO_ENCODING_ERROR_NO;
            }
            case "getVideoProgress": {
                // Reports 0 while no adapter is active, both before an encode starts and after it
                // ends.
                int progress = 0;
                synchronized (this.mp4ComposerAdapterCS) {
                    if (this.mp4ComposerAdapter != null) {
                        progress = this.mp4ComposerAdapter.getVideoProgress();
                    }
                }
                Log.d(TAG, "processMethodCall(): getVideoProgress " + progress);
                return progress;
            }
            default: {
                Log.d(TAG, "processMethodCall(): not implemented: " + method);
                throw new NotImplementedException("Method " + method + " is not supported!");
            }
        }
    }

    /**
     * Invokes the {@link Mp4ComposerAdapterForNew#runBlocking()} or
     * {@link Mp4ComposerAdapterForOld#runBlocking()} and wraps it's result
     *
     * @param adapter The adapter to use for launching the process
     * @return A map containing results from the adapter. Keys included in the result are: status,
     * optional: path, width, height, bitrate
     * @throws Exception Any exception, that is thrown during the encoding process is just thrown
     *                   through this method call
     */
    @NonNull
    private Map<String, Object> launchComposer(Mp4ComposerAdapter adapter) throws Exception {

        Mp4ComposerAdapter.AdapterResult result;
        Map<String, Object> map = new HashMap<>();

        // With a null adapter the CANCELLED branch is taken, which is the only branch here that
        // does not dereference the adapter.
        if (adapter == null) {
            // If the object is null, then we just assume that the user canceled the encoding process
            result = Mp4ComposerAdapter.AdapterResult.CANCELLED;
        } else {
            result = adapter.runBlocking();
        }

        switch (result) {
            case SUCCESS: {
                map.put("status", VIDEO_ENCODING_ERROR_NO);
                map.put("path", adapter.getResult());
                break;
            }
            case CANCELLED: {
                map.put("status", VIDEO_ENCODING_ERROR_CANCELED);
                break;
            }
            case NOT_STARTED: {
                map.put("status", VIDEO_ENCODING_CANNOT_START);
                map.put("width", adapter.getWidth());
                map.put("height", adapter.getHeight());
                map.put("bitrate", adapter.getVideoBitrate());
                break;
            }
            // FAILED or any other result is turned into an exception, so onMethodCall sends an
            // error instead of a status map.
            default: {
                final Exception ex = adapter.getEncodingException();

                // Rethrow the encoding exception, if there is one
                throw ex != null ? ex : new RuntimeException("Unknown exception");
            }
        }

        return map;
    }

    @NonNull
    private Map<String, Object> saveVideoInCache(String videoPath,String savePath, String saveName,
                                                byte[] lutData, int bitrate, boolean isScaleVideo, boolean isNewCodec) {
        File videoFile = makeCacheFile(savePath, saveName, ".mp4");

        Uri srcUri = Uri.fromFile(new File(videoPath));
        Uri dstUri = Uri.fromFile(videoFile);

        try (AbstractMp4ComposerAdapter adapter = instantiateMp4ComposerAdapter(srcUri, dstUri,
                isNewCodec, () -> dstUri.getPath())) {
            final Mp4ComposerAdapter instantiatedAdapter;

            synchronized (this.mp4ComposerAdapterCS) {
                // The adapter is published under the lock so that cancelVideoSave and
                // getVideoProgress can reach it while runBlocking runs without the lock.
                instantiatedAdapter = this.mp4ComposerAdapter = this.initializeMp4ComposerAdapter(adapter, srcUri,
                        bitrate,isScaleVideo, lutData);
            }

            return this.launchComposer(instantiatedAdapter);
        } catch (Exception ex) {
            // The message is kept for getVideoException before rethrowing, since the Dart error
            // only carries a generic text.
            this.videoExceptionMessage = ex.getMessage();
            throw new RuntimeException("Unexpected error during video encoding", ex);
        } finally {
            synchronized (this.mp4ComposerAdapterCS) {
                // Cleared on every exit, so progress falls back to 0 and cancel becomes a no-op
                // once the encode is finished.
                this.mp4ComposerAdapter = null;
            }
        }
    }

    /**
     * Builds a new instance of {@link Mp4ComposerAdapterForNew} or {@link Mp4ComposerAdapterForOld},
     * depending on what the user has selected, and returns it's instance
     *
     * @param srcUri           The URI of the resource to scale
     * @param targetUri        The target URI of the resource
     * @param isNewCodec       Whether {@link Mp4ComposerAdapterForNew} should be used
     * @param onVideoEncodeEnd The callable, that gets called, if the encoding has succeeded
     * @return A newly created instance of the corresponding adapter
     */
    private AbstractMp4ComposerAdapter instantiateMp4ComposerAdapter(
            Uri srcUri, Uri targetUri, boolean isNewCodec, Callable<String> onVideoEncodeEnd) {
        if (isNewCodec) {
            return new Mp4ComposerAdapterForNew(this.getContext(), srcUri, targetUri)
                    .setOnEncodingSuccess(onVideoEncodeEnd);
        } else {
            String mimeType = "video/" + getExtension(srcUri);
            return new Mp4ComposerAdapterForOld(this.getContext(), srcUri, targetUri)
                    .videoFormatMimeType(mimeType)
                    .setOnEncodingSuccess(onVideoEncodeEnd);
        }
    }

    /**
     * Apply some stuff to the instantiated adapter, such as the video size, lut data and video bitrate
     *
     * @param adapter      The adapter to initialize
     * @param uri          The URI of the video resource to scale
     * @param maxBitrate   The maximum video bitrate
     * @param isScaleVideo Whether the video should be scaled so that its longer side is 1280
     * @param lutData      The lut data to apply to the video
     * @return The initialized adapter. Should be the same as the given adapter, but this is not
     * guaranteed!
     */
    private Mp4ComposerAdapter initializeMp4ComposerAdapter(
            Mp4ComposerAdapter adapter, Uri uri, int maxBitrate, boolean isScaleVideo,
            byte[] lutData) {

        final int desiredFrameRate = 25;
        final float bitPerPixel = 0.8F;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Missing width or height metadata makes parseInt throw, and that failure ends up as a
        // saveVideo error.
        retriever.setDataSource(this.getContext(), uri);

        // Read the video size and swap width and height for rotated videos
        int width =Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        String rotateString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        int rotate = (rotateString == null)? 0 : Integer.parseInt(rotateString);
        // Swapping width and height for 90 and 270 degrees gives the displayed orientation, for
        // example 1920x1080 rotated 90 becomes 1080x1920.
        if (rotate == 90 || rotate == 270) {
            final int tmp = width;
            width = height;
            height = tmp;
        }

        if(isScaleVideo){//进行缩放，使最长边为1280
          float maxSize = 1280;
          // Uses the smaller ratio so the longer side becomes 1280; a source of 1920x1080 gives a
          // scale of 0.667 and 1280x720. Smaller sources are scaled up.
          float scale = Math.min(maxSize / width, maxSize / height);
          width = (int)(width*scale);
          height = (int)(height*scale);
        }
       //获取偶数
       width =evenValue(width);
       height=evenValue(height);

        try {
            retriever.release();
        } catch (IOException ignored) {
            // This exception really does not matter in our case
        }

        // Calculate the video bit rate based on the video resolution
        int videoBitrate = (int) (bitPerPixel * desiredFrameRate * width * height);

        // The caller's maxBitrate acts as an upper limit on the computed rate.
        videoBitrate = Math.min(maxBitrate, videoBitrate);

        return adapter
                .setFillMode(Mp4ComposerAdapter.AdapterFillMode.PRESERVE_ASPECT_FIT)
                .setRotation(Mp4ComposerAdapter.AdapterRotation.NORMAL)
                .setSize(width, height)
                .setLutData(lutData)
                .flipVertical(false)
                .setVideoBitrate(videoBitrate);
    }
    //应该首先对齐长宽，使其成为偶数值
    private static int evenValue(int value){
        // Clears the lowest bit, rounding down to an even number, for example 721 becomes 720,
        // since encoders commonly require even dimensions.
        return value>>1<<1;
    }
}
