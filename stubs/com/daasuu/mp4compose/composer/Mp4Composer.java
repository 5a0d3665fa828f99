// Stand-in for Mp4Composer of the mp4compose library (com.daasuu.mp4compose), a video transcoder on
// MediaCodec and OpenGL, which is not served here. No frame is decoded, filtered or encoded:
// start() copies the source to the destination in chunks on its own thread and reports progress,
// completion, cancellation or failure through the Listener, as the library does. The size, bitrate,
// rotation, fill mode, flip, format and filter settings are taken and not used.
package com.daasuu.mp4compose.composer;

import com.daasuu.mp4compose.FillMode;
import com.daasuu.mp4compose.Rotation;
import com.daasuu.mp4compose.VideoFormatMimeType;
import com.daasuu.mp4compose.filter.GlFilter;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Mp4Composer {
    private static final int CHUNK_SIZE = 16 * 1024;
    /**
     * The library has no such pause: a 1 MiB source takes 64 chunks of 16 KiB, so at least 128 ms,
     * and a cancel can land before completion.
     */
    private static final long CHUNK_PAUSE_MS = 2;

    private final String srcPath;
    private final String destPath;
    private final FileDescriptor srcFd;
    private final FileDescriptor destFd;
    private Listener listener;
    private volatile boolean canceled;

    public interface Listener {
        void onProgress(double progress);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);
    }

    public Mp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
        this.srcFd = null;
        this.destFd = null;
    }

    /** The descriptors stay open: their owner closes them. */
    public Mp4Composer(FileDescriptor srcFd, FileDescriptor destFd) {
        this.srcPath = null;
        this.destPath = null;
        this.srcFd = srcFd;
        this.destFd = destFd;
    }

    public Mp4Composer filter(GlFilter filter) {
        return this;
    }

    public Mp4Composer size(int width, int height) {
        return this;
    }

    public Mp4Composer videoBitrate(int bitrate) {
        return this;
    }

    public Mp4Composer flipVertical(boolean flipVertical) {
        return this;
    }

    public Mp4Composer rotation(Rotation rotation) {
        return this;
    }

    public Mp4Composer fillMode(FillMode fillMode) {
        return this;
    }

    public Mp4Composer videoFormatMimeType(VideoFormatMimeType videoFormatMimeType) {
        return this;
    }

    public Mp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public Mp4Composer start() {
        new Thread(this::compose, "Mp4Composer").start();
        return this;
    }

    public void cancel() {
        canceled = true;
    }

    private void compose() {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = srcPath != null ? new FileInputStream(srcPath) : new FileInputStream(srcFd);
            out = destPath != null ? new FileOutputStream(destPath) : new FileOutputStream(destFd);
            long size = in.getChannel().size();
            long done = 0;
            byte[] buffer = new byte[CHUNK_SIZE];
            listener.onProgress(0);
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (canceled) {
                    listener.onCanceled();
                    return;
                }
                out.write(buffer, 0, n);
                done += n;
                listener.onProgress(size > 0 ? Math.min(1.0, (double) done / size) : 1.0);
                Thread.sleep(CHUNK_PAUSE_MS);
            }
            out.flush();
            listener.onProgress(1);
            listener.onCompleted();
        } catch (IOException | InterruptedException e) {
            listener.onFailed(e);
        } finally {
            if (srcPath != null) close(in);
            if (destPath != null) close(out);
        }
    }

    private static void close(java.io.Closeable stream) {
        try {
            if (stream != null) stream.close();
        } catch (IOException ignored) {
            // the copy has ended either way
        }
    }
}
