/*
 * Exercises the plug-in's video save, cancel, error reporting, gallery export and video view
 * through Host, which delivers channel calls and registers fake media with Robolectric's shadows.
 * Each test builds a fresh Host on one entry class and registers a source with host.media so the
 * shadows report 64x48 and 1000 ms. It then calls channel methods and checks the replies, the
 * written files, the MediaStore rows and the started intents. Saves go through host.call, which
 * idles the main looper until the reply arrives. The cancel test instead starts the save with
 * callAsync and polls progress on the same channel while the save runs.
 */
package com.obvevik.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;

import com.obvevik.filter.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    /**
     * Sources and saved videos both live in the app's cache folder, which save() also passes as
     * savePath.
     */
    private final File cache = RuntimeEnvironment.getApplication().getCacheDir();
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** A source "video" of random bytes in the cache, known to the media shadows as 64x48, 1 s. */
    private String video(Host host, String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes repeatable, so two sources of the same size hold
        // the same bytes.
        new Random(size).nextBytes(bytes);
        File file = new File(cache, name);
        Files.write(file.toPath(), bytes);
        // Registers the path as an unrotated video with no frame image.
        host.media(file.getPath(), 64, 48, 1000, 0, null);
        return file.getPath();
    }

    /**
     * Builds the saveVideo arguments, and the reply's path is savePath/saveName.mp4: saveName
     * "savedtrue" gives cache/savedtrue.mp4, as the first test checks. Scaling is off and lutData
     * is a zero-filled array.
     */
    private Map<String, Object> save(String videoPath, String saveName, boolean isNewCodec) {
        return Host.args("videoPath", videoPath, "savePath", cache.getPath(), "saveName", saveName,
            "isNewCodec", isNewCodec, "isScaleVideo", false, "maxBitrate", 1_000_000,
            "lutData", new byte[46875]);
    }

    private static byte[] bytes(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    /**
     * Reads one column of the single row behind a content URI and fails the test if the query
     * finds no row; try-with-resources closes the cursor.
     */
    private String column(Uri row, String column) {
        try (Cursor cursor = resolver.query(row, new String[]{column}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    /** Both codecs write the file; the stand-in composer copies the source unchanged. */
    @Test
    public void saveVideoWithNewAndOldCodec() throws Exception {
        Host host = new Host("FilterTexturePlugin");
        String source = video(host, "source.mp4", 40_000);
        // The flag is part of the save name, so the two runs write savedtrue.mp4 and
        // savedfalse.mp4 and neither run can pass by reading the other's file.
        for (boolean isNewCodec : new boolean[]{true, false}) {
            Map<?, ?> reply = (Map<?, ?>) host.call("filterVideo", "saveVideo",
                save(source, "saved" + isNewCodec, isNewCodec));
            assertEquals(0, reply.get("status"));
            assertEquals(new File(cache, "saved" + isNewCodec + ".mp4").getPath(), reply.get("path"));
            assertArrayEquals(bytes(source), bytes((String) reply.get("path")));
        }
    }

    @Test
    public void cancelVideoSaveEndsTheRunningSave() throws Exception {
        Host host = new Host("FilterTexturePlugin");
        // A 4 << 20 = 4,194,304-byte source, over a hundred times the 40,000 bytes of the copy
        // test, keeps the save running long enough for the poll to see progress. On
        // FilterTexturePlugin the cancel call itself must answer 0.
        String source = video(host, "long.mp4", 4 << 20);
        assertEquals(0, cancelRunningSave(host, "filterVideo", save(source, "cut", true)));

        // PluginController's progress and cancel don't wait behind the save on its one worker.
        host = new Host("PluginController");
        // PluginController gets emptyLutSum before any save, as in the gallery test. Its cancel
        // reply isn't checked, only that the save ends with status 1.
        host.call("filterImage", "emptyLutSum", Host.args());
        source = video(host, "long2.mp4", 4 << 20);
        cancelRunningSave(host, "filterImage", Host.args("videoPath", source, "isNewCodec", true,
            "isScaleVideo", false, "mode", 1, "maxBitrate", 1_000_000));
    }

    /** Polls the save's progress until it moves, cancels the save, and gives the cancel's reply. */
    private static Object cancelRunningSave(Host host, String channel, Map<String, Object> save) {
        // The save's reply stays pending here while progress is polled on the same channel; await
        // collects it later.
        Future<Object> saving = host.callAsync(channel, "saveVideo", save);
        int progress = 0;
        // Stops at the first non-zero progress or when the save finishes. If the save ends before
        // any progress shows, progress stays 0 and the assertion below fails.
        while (!saving.isDone() && progress == 0)
            progress = (int) host.call(channel, "getVideoProgress", null);
        assertTrue("progress " + progress, progress > 0 && progress < 100);
        Object cancelled = host.call(channel, "cancelVideoSave", null);
        // A cancelled save replies status 1, where a completed one replies 0.
        assertEquals(1, ((Map<?, ?>) host.await(saving)).get("status"));
        return cancelled;
    }

    @Test
    public void unreadableSourceAnswersProcessingError() throws Exception {
        Host host = new Host("FilterTexturePlugin");
        String missing = new File(cache, "missing.mp4").getPath();
        Host.Error error = (Host.Error) host.call("filterVideo", "saveVideo", save(missing, "none", true));
        assertEquals("ProcessingError", error.code);
        assertEquals("Unable to open file descriptor for " + Uri.fromFile(new File(missing)),
            host.call("filterVideo", "getVideoException", null));
    }

    /** A source that opens but can't be read fails in the composer; both adapters report it. */
    @Test
    public void composerFailureReachesGetVideoException() throws Exception {
        Host host = new Host("FilterTexturePlugin");
        String unreadable = "/proc/self/mem"; // opens, but reading at offset 0 fails (EIO)
        String readError = null;
        // Reads one byte here to capture the exact IOException message this JVM gives, which the
        // old codec path must report unchanged.
        try (InputStream in = new FileInputStream(unreadable)) {
            in.read();
        } catch (IOException e) {
            readError = e.getMessage();
        }
        host.media(unreadable, 64, 48, 1000, 0, null);
        // An encoder that also takes an audio type: its report lists that type without video caps.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.encoder").setIsEncoder(true)
            .setCapabilities(codec(MediaFormat.createVideoFormat("video/avc", 64, 48)),
                codec(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2))).build());
        // With the new codec the report begins with a TARGET section giving the requested size and
        // bitrate and lists the encoders, including the audio type. With the old codec it is
        // exactly the read error.
        for (boolean isNewCodec : new boolean[]{true, false}) {
            Object reply = host.call("filterVideo", "saveVideo", save(unreadable, "failed", isNewCodec));
            assertEquals("ProcessingError", ((Host.Error) reply).code);
            String message = (String) host.call("filterVideo", "getVideoException", null);
            assertTrue(message, isNewCodec ? message.startsWith("\n--------- TARGET\n64x48, bitrate=")
                && message.contains("audio/mp4a-latm->{maxSupportedInstances=") : message.equals(readError));
        }
    }

    /**
     * Builds encoder capabilities for one format; a color format, here YUV420Flexible, is set only
     * for video/ types.
     */
    private static MediaCodecInfo.CodecCapabilities codec(MediaFormat format) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format).setIsEncoder(true);
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/"))
            caps.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        return caps.build();
    }

    /** PluginController saves into a MediaStore row, then shares it; an export opens a viewer. */
    @Test
    public void pluginControllerSavesToGalleryAndExports() throws Exception {
        Host host = new Host("PluginController");
        host.call("filterImage", "emptyLutSum", Host.args());
        String source = video(host, "gallery.mp4", 40_000);
        // Unlike the FilterTexturePlugin saves, isScaleVideo is true here; the reply path is the
        // MediaStore row's path, checked below against the share intent's stream URI.
        Map<?, ?> reply = (Map<?, ?>) host.call("filterImage", "saveVideo", Host.args("videoPath", source,
            "isNewCodec", false, "isScaleVideo", true, "mode", 1, "maxBitrate", 1_000_000));
        assertEquals(0, reply.get("status"));
        // startedActivities drains the recorded starts, so index 0 here is the share chooser and
        // the later get(0) is the view intent.
        Intent chooser = host.startedActivities().get(0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri row = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(reply.get("path"), row.getPath());
        // IS_PENDING "0" shows the row was published after its bytes were written.
        assertEquals("0", column(row, MediaStore.MediaColumns.IS_PENDING));
        try (InputStream in = resolver.openInputStream(row)) {
            assertArrayEquals(bytes(source), in.readAllBytes());
        }

        // Mode 0 with a file path starts a viewer on the MediaStore row whose DATA column is that
        // path.
        host.call("filterImage", "completeVideoExport", Host.args("mode", 0, "path", source));
        Intent view = host.startedActivities().get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(source, column(view.getData(), MediaStore.MediaColumns.DATA));
    }

    @Test
    public void videoViewPlaysSeeksAndGivesFrames() throws Exception {
        Host host = new Host("FilterTexturePlugin");
        // An 8x6 opaque red bitmap becomes the frame at 0 ms; its size differs from the 64x48
        // metadata, so the frame checks can tell which one loadFrameBytes follows.
        int[] red = new int[8 * 6];
        Arrays.fill(red, 0xFFFF0000);
        String source = new File(cache, "view.mp4").getPath();
        host.media(source, 64, 48, 1000, 0, Bitmap.createBitmap(red, 8, 6, Bitmap.Config.ARGB_8888));
        // Creating view id 1 sets up its channel as lutVideoView_1.
        host.view("lutVideoView", 1, null);
        String channel = "lutVideoView_1";
        // Before setVideo there is no player: the controls do nothing, and a view disposes cleanly.
        for (String control : new String[]{"playVideo", "stopVideo"})
            assertEquals(0, host.call(channel, control, null));
        assertEquals(0, host.call(channel, "setTime", Host.args("time", 500)));
        // A second view that never got setVideo: once disposed, calls on its channel answer with
        // an error.
        host.view("lutVideoView", 2, null);
        host.dispose("lutVideoView_2");
        assertTrue(host.call("lutVideoView_2", "isPlaying", null) instanceof Host.Error);

        assertNull(host.call(channel, "setVideo", source));
        assertEquals(1000, host.call(channel, "getMaxTime", null));
        assertEquals(64, host.call(channel, "getFrameWidth", null));
        assertEquals(48, host.call(channel, "getFrameHeight", null));
        // Decoded back, the JPEG is 8 wide, the registered bitmap's width and not the 64-pixel
        // metadata width.
        byte[] jpeg = (byte[]) host.call(channel, "loadFrameBytes", null);
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(8, frame.getWidth());
        int pixel = frame.getPixel(4, 3);
        // JPEG is lossy, so the check allows slack: red above 200 and the low 16 bits (green and
        // blue) below 0x3030. Pure red 0xFFFF0000 gives red 255 and low bits 0.
        assertTrue(Integer.toHexString(pixel), (pixel >> 16 & 0xFF) > 200 && (pixel & 0xFFFF) < 0x3030);

        assertEquals(0, host.call(channel, "playVideo", null));
        assertEquals(true, host.call(channel, "isPlaying", null));
        assertEquals(0, host.call(channel, "stopVideo", null));
        assertEquals(false, host.call(channel, "isPlaying", null));
        assertEquals(0, host.call(channel, "setTime", Host.args("time", 500)));
        assertEquals(500, host.call(channel, "getCurrentTime", null));
        // no frame is registered at 500 ms
        assertNull(host.call(channel, "loadFrameBytes", null));
        // applyLut and finalize reply null on success.
        assertNull(host.call(channel, "applyLut", Host.args("lutData", new byte[46875])));
        assertNull(host.call(channel, "finalize", null));
        // After dispose the channel answers with an error, as view 2 did.
        host.dispose(channel);
        assertTrue(host.call(channel, "isPlaying", null) instanceof Host.Error);
    }
}
