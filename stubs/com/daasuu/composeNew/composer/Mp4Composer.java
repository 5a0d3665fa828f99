// Stand-in for Mp4Composer of the newer mp4compose library (com.daasuu.composeNew), a video
// transcoder on MediaCodec and OpenGL, which is not served here. No frame is decoded, filtered or
// encoded: the copy is the older library's stand-in (com.daasuu.mp4compose.composer.Mp4Composer),
// which copies the source to the destination in chunks on its own thread and reports progress,
// completion, cancellation or failure through the Listener. The size, bitrate, rotation, fill mode,
// flip and filter settings are taken and not used.
package com.daasuu.composeNew.composer;

import com.daasuu.composeNew.FillMode;
import com.daasuu.composeNew.Rotation;
import com.daasuu.composeNew.filter.GlFilter;

import java.io.FileDescriptor;

public class Mp4Composer {
    private final com.daasuu.mp4compose.composer.Mp4Composer copy;

    /** The same callbacks as the older library's. */
    public interface Listener extends com.daasuu.mp4compose.composer.Mp4Composer.Listener {
    }

    public Mp4Composer(String srcPath, String destPath) {
        copy = new com.daasuu.mp4compose.composer.Mp4Composer(srcPath, destPath);
    }

    /** The descriptors stay open: their owner closes them. */
    public Mp4Composer(FileDescriptor srcFd, FileDescriptor destFd) {
        copy = new com.daasuu.mp4compose.composer.Mp4Composer(srcFd, destFd);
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

    public Mp4Composer listener(Listener listener) {
        copy.listener(listener);
        return this;
    }

    public Mp4Composer start() {
        copy.start();
        return this;
    }

    public void cancel() {
        copy.cancel();
    }
}
