/*
 * Wraps a video composer behind the Mp4ComposerAdapter interface: callers set size, bitrate, flip,
 * rotation, fill mode and LUT bytes through chaining setters, then call runBlocking. The
 * constructor opens the source for reading and the destination for writing through the
 * ContentResolver. On Android 11 and later it swaps both for wrapped descriptors that log when
 * they are closed. runBlocking hands control to the subclass's runMp4Composer and then waits on
 * conditionVariable; the subclass reports back by setting state, progress and encodingException
 * and opening that variable. close releases the descriptors when the adapter is finished.
 */
package com.obvevik.filter.adapter;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Range;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Callable;

/** Common part for Mp4ComposerAdapter implementations. */
public abstract class AbstractMp4ComposerAdapter implements Mp4ComposerAdapter, AutoCloseable {

    private static final String TAG = "Mp4ComposerAdapter";

    /**
     * Set from ContentResolver.getType, which returns null when the provider cannot name a type;
     * the destination type is always AVC.
     */
    protected String mimeTypeSrc;
    protected String mimeTypeDst;
    /**
     * Owned by this adapter and released in close; both stay null when the no-argument constructor
     * is used.
     */
    private ParcelFileDescriptor srcFileDescriptor = null;
    private ParcelFileDescriptor dstFileDescriptor = null;

    protected int width;
    protected int height;
    protected int bitrate;
    protected boolean flipVertical;
    protected Mp4ComposerAdapter.AdapterRotation rotation;
    protected Mp4ComposerAdapter.AdapterFillMode fillMode;
    protected byte[] lutData;
    /**
     * Read and written only through the synchronized accessors below.
     */
    private int videoProgress = 0;
    protected Exception encodingException = null;
    /**
     * Must be set before a run that ends in SUCCESS, since runBlocking calls it without a null
     * check.
     */
    public Callable<String> onEncodingSuccess;
    /**
     * Stays empty until a run reaches SUCCESS, and keeps the previous value after a failed run.
     */
    private String result = "";

    /**
     * The subclass moves this away from NOT_STARTED before opening conditionVariable; runBlocking
     * returns whatever it holds then.
     */
    protected Mp4ComposerAdapter.AdapterResult state = Mp4ComposerAdapter.AdapterResult.NOT_STARTED;

    /**
     * Starts closed, so block() in runBlocking waits until open() is called; once opened it stays
     * open until something closes it again.
     */
    protected final ConditionVariable conditionVariable = new ConditionVariable();

    /**
     * Leaves both descriptors and MIME types null, so close does nothing and the descriptor
     * getters cannot be used.
     */
    protected AbstractMp4ComposerAdapter() {}

    protected AbstractMp4ComposerAdapter(Context context, Uri srcUri, Uri dstUri) {
        ContentResolver resolver = context.getContentResolver();
        mimeTypeSrc = resolver.getType(srcUri);
        mimeTypeDst = MediaFormat.MIMETYPE_VIDEO_AVC;

        // The source is opened first, so if this throws there is nothing yet to release.
        ParcelFileDescriptor srcDescriptor = openPfd(context, srcUri, "r");
        ParcelFileDescriptor dstDescriptor;
        try {
            dstDescriptor = openPfd(context, dstUri, "w");
        } catch (RuntimeException e) {
            // no adapter is built to close the source, so it is closed here
            try {
                srcDescriptor.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        // Either branch leaves both fields non-null, so the descriptor getters work after this
        // constructor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // pre-Android 11 devices use the descriptors as they are
            srcFileDescriptor = srcDescriptor;
            dstFileDescriptor = dstDescriptor;
        } else {
            // Close callbacks from the wrapped descriptors are delivered on the main thread
            // through this handler.
            Handler handler = new Handler(context.getMainLooper());
            srcFileDescriptor = wrapPfd(srcDescriptor, handler);
            dstFileDescriptor = wrapPfd(dstDescriptor, handler);
            // below the original parcelFileDescriptors supposedly can be closed if we use wrapped
            // ones
            try {
                srcDescriptor.close();
                dstDescriptor.close();
            }
            catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Turns the checked FileNotFoundException into a RuntimeException whose message names the uri,
     * so the constructor needs no throws clause.
     */
    private static ParcelFileDescriptor openPfd(Context context, Uri uri, String method) {
        try {
            return context.getContentResolver().openFileDescriptor(uri, method);
        }
        catch (FileNotFoundException e) {
            throw new RuntimeException("Unable to open file descriptor for " + uri, e);
        }
    }

    /**
     * Reached only on the Android 11 and later path of the constructor.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private static ParcelFileDescriptor wrapPfd(ParcelFileDescriptor pfd, Handler handler) {
        try {
            // The descriptor number is captured before wrapping, so the close listener can still
            // name it after the descriptor is gone.
            int fd = pfd.getFd();
            return ParcelFileDescriptor.wrap(
                    pfd,
                    handler,
                    e -> {
                        // A null argument means the descriptor closed cleanly; otherwise the error
                        // is logged with its stack trace.
                        if (e == null) {
                            Log.d(TAG, "Descriptor " + fd + " closed without errors");
                        } else {
                            Log.e(TAG, "Descriptor " + fd + " closed with exception", e);
                        }
                    });
        }
        catch (IOException e) {
            throw new RuntimeException("Unable to wrap file descriptor", e);
        }
    }

    @Override
    public void close() throws IOException {
        if (srcFileDescriptor != null) srcFileDescriptor.close();
        if (dstFileDescriptor != null) dstFileDescriptor.close();
    }

    public String makeMediaCodecReportSrc() {
        MediaCodecInfo[] mediaCodecs = Mp4ComposerAdapter.getMediaCodecInfo(mimeTypeSrc, false);
        return Mp4ComposerAdapter.makeMediaCodecReport(mimeTypeSrc, mediaCodecs);
    }

    public String makeMediaCodecReportDst() {
        MediaCodecInfo[] mediaCodecs = Mp4ComposerAdapter.getMediaCodecInfo(mimeTypeDst, true);
        return Mp4ComposerAdapter.makeMediaCodecReport(mimeTypeDst, mediaCodecs);
    }

    public String makeCurrentReport() {
        // For example, width 1280, height 720 and bitrate 4000000 give "1280x720,
        // bitrate=4000000".
        return width + "x" + height + ", bitrate=" + bitrate;
    }

    protected FileDescriptor getSrcFileDescriptor() {
        // Logs the descriptor number and validity before handing it to the composer; requires the
        // three-argument constructor, since the field is otherwise null.
        Log.d(
                TAG,
                "getSrcFileDescriptor(): FD="
                        + srcFileDescriptor.getFd()
                        + ", isValid: "
                        + srcFileDescriptor.getFileDescriptor().valid());
        return srcFileDescriptor.getFileDescriptor();
    }

    protected FileDescriptor getDstFileDescriptor() {
        Log.d(
                TAG,
                "getDstFileDescriptor(): FD="
                        + dstFileDescriptor.getFd()
                        + ", isValid: "
                        + dstFileDescriptor.getFileDescriptor().valid());
        return dstFileDescriptor.getFileDescriptor();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getVideoBitrate() {
        return bitrate;
    }



    @Override
    public String getResult() {
        return this.result;
    }

    @Override
    public AbstractMp4ComposerAdapter setOnEncodingSuccess(Callable<String> onEncodingSuccess) {
        this.onEncodingSuccess = onEncodingSuccess;
        return this;
    }

    @Override
    public AbstractMp4ComposerAdapter setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    @Override
    public AbstractMp4ComposerAdapter setVideoBitrate(int bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    @Override
    public AbstractMp4ComposerAdapter setLutData(byte[] lutData) {
        this.lutData = lutData;
        return this;
    }


    @Override
    public AbstractMp4ComposerAdapter flipVertical(boolean flipVertical) {
        this.flipVertical = flipVertical;
        return this;
    }

    @Override
    public AbstractMp4ComposerAdapter setFillMode(Mp4ComposerAdapter.AdapterFillMode fillMode) {
        this.fillMode = fillMode;
        return this;
    }

    @Override
    public AbstractMp4ComposerAdapter setRotation(Mp4ComposerAdapter.AdapterRotation rotation) {
        this.rotation = rotation;
        return this;
    }

    @Override
    public synchronized int getVideoProgress() {
        return videoProgress;
    }

    /**
     * Subclasses report progress here; synchronized to pair with getVideoProgress.
     */
    protected synchronized void setVideoProgress(int videoProgress) {
        this.videoProgress = videoProgress;
    }

    @Override
    public Exception getEncodingException() {
        return encodingException;
    }

    protected void setEncodingException(Exception encodingException) {
        this.encodingException = encodingException;
    }

    @Override
    public Mp4ComposerAdapter.AdapterResult runBlocking() throws Exception {
        Log.d(TAG, "runBlocking(): setting up");
        // Progress is reset before the composer starts, so a reader never sees a figure left over
        // from an earlier run.
        setVideoProgress(0);
        runMp4Composer();
        // wait until the composer signals the condition variable
        conditionVariable.block();
        // Any exception from the callback propagates out of runBlocking; the state check keeps it
        // from running after a failure.
        if (Mp4ComposerAdapter.AdapterResult.SUCCESS == state) result = onEncodingSuccess.call();
        return state;
    }

    /**
     * Returns true if at least one codec from getMediaCodecInfo(mimeType, true) supports width x
     * height at 25 fps and has a bitrate range containing bitrate; an empty list gives false. For
     * example, 1920x1080 at 8000000 against a range of 64000 to 40000000 matches if that size is
     * supported.
     */
    private boolean checkConfigurationForType(String mimeType) {
        MediaCodecInfo[] mediaCodecs = Mp4ComposerAdapter.getMediaCodecInfo(mimeType, true);
        boolean supported = false;
        for (MediaCodecInfo codecInfo : mediaCodecs) {
            MediaCodecInfo.CodecCapabilities codecCapabilities =
                    codecInfo.getCapabilitiesForType(mimeType);
            MediaCodecInfo.VideoCapabilities videoCapabilities =
                    codecCapabilities.getVideoCapabilities();
            Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();
            Log.d(
                    TAG,
                    "checkConfigurationForType(): "
                            + mimeType
                            + ": ["
                            + codecInfo.getCanonicalName()
                            + "] "
                            + width
                            + "x"
                            + height
                            + "@25fps support="
                            + videoCapabilities.areSizeAndRateSupported(width, height, 25)
                            + ", bitrate range="
                            + bitrateRange.getLower()
                            + "; "
                            + bitrateRange.getUpper());
            // Once supported is true the right side is short-circuited, so later codecs are only
            // logged.
            supported =
                    supported
                            || (// at least one MediaCodec configuration should match
                            videoCapabilities.areSizeAndRateSupported(width, height, 25)
                                    && videoCapabilities.getBitrateRange().contains(bitrate));
        }
        return supported;
    }

    /**
     * Must start the encoding, then set state and open conditionVariable when done; if it never
     * opens it, runBlocking waits forever.
     */
    protected abstract void runMp4Composer();
}
