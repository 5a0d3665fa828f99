/*
 * Robolectric tests that, for each plug-in entry name, build a Host around it and check how its
 * channels and view factories answer across attach and detach. The first test expects an unknown
 * method to get NOT_IMPLEMENTED on every registered channel and on the channels of the two views.
 * After detach, it expects a Host.Error on those channels instead. The second test drives
 * FilterTexturePlugin's own handler through callPlugin, with photos and a clip written to files
 * beforehand.
 */
package com.obvevik.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.obvevik.filter.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AttachTest {

    /** Each entry binds its channels and view factories, answers an unknown method, and unbinds. */
    @Test
    public void bothEntriesAttachAnswerAndDetach() throws Exception {
        // Each entry gets a fresh Host, so no channel or view state carries from one entry into
        // the next.
        for (String entry : new String[]{"FilterTexturePlugin", "PluginController"}) {
            Host host = new Host(entry);
            // PluginController is expected to register only filterImage, while FilterTexturePlugin
            // also registers filterVideo; the loops below check exactly this list.
            String[] channels = entry.equals("PluginController")
                ? new String[]{"filterImage"} : new String[]{"filterImage", "filterVideo"};
            for (String channel : channels)
                assertEquals(entry + " " + channel, Host.NOT_IMPLEMENTED, host.call(channel, "noSuchMethod", Host.args()));
            // Views answer on a channel named after the view type, "_" and the view id.
            host.view("lutImageView", 1, Host.args("scaleType", "FIT_CENTER"));
            host.view("lutVideoView", 2, null);
            // The video view is made with null arguments, which VideoViewFactory.create ignores,
            // so it must still get its channel.
            assertEquals(Host.NOT_IMPLEMENTED, host.call("lutImageView_1", "noSuchMethod", null));
            assertEquals(Host.NOT_IMPLEMENTED, host.call("lutVideoView_2", "noSuchMethod", null));

            // After detach no handler is reached, so the same unknown method yields Host.Error
            // rather than NOT_IMPLEMENTED.
            host.detach();
            for (String channel : channels)
                assertTrue(host.call(channel, "noSuchMethod", Host.args()) instanceof Host.Error);
        }
    }

    /** FilterTexturePlugin's own handler of the same methods works once the plug-in is attached. */
    @Test
    public void olderHandlerOfFilterTexturePluginAnswers() throws Exception {
        Host host = new Host("FilterTexturePlugin");
        assertEquals(1, host.callPlugin("emptyLutSum", Host.args()));
        // 46875 bytes are 25 × 25 × 25 entries of 3 bytes each.
        assertEquals(46875, ((byte[]) host.callPlugin("getLutData", Host.args())).length);
        String missing = Host.png("x.png", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) + ".missing";
        // Appending ".missing" names a file that does not exist, which is answered with a 0 × 0
        // size rather than an error.
        assertArrayEquals(new int[]{0, 0}, (int[]) host.callPlugin("createGalleryInput", Host.args("imagePath", missing)));

        // A preview that needs no shrinking after one that did: full-size crops are not rescaled.
        String big = Host.png("big.png", Bitmap.createBitmap(2560, 8, Bitmap.Config.ARGB_8888));
        int[] grey = new int[400 * 100];
        Arrays.fill(grey, 0xFF323232);
        String small = Host.png("small.png", Bitmap.createBitmap(grey, 400, 100, Bitmap.Config.ARGB_8888));
        // The 2560-px preview is shrunk by 0.5. If that scale were kept for the later crop, cropW
        // 40 would come back as 80.
        host.callPlugin("createInput", Host.args("imagePath", big, "isFull", false));
        host.callPlugin("createInput", Host.args("imagePath", small, "isFull", false));
        host.callPlugin("createInput", Host.args("imagePath", small, "isFull", true));
        assertArrayEquals(new int[]{40, 10}, (int[]) host.callPlugin("applyCropRotate", Host.args("angle", 0.0,
            "cropW", 40, "cropH", 10, "offsetW", 0.0, "offsetH", 0.0, "isFull", true)));

        // A logo smaller than a quarter of the width keeps its size, as ImageProcessing draws it.
        host.call("filterImage", "createInput", Host.args("imagePath", small, "isFull", false));
        // Both handlers must give byte-identical output for the 400 × 100 photo with the logo on.
        assertArrayEquals((byte[]) host.call("filterImage", "getImage", Host.args("isFull", false, "isAddLogo", true)),
            (byte[]) host.callPlugin("getImage", Host.args("isFull", false, "isAddLogo", true)));

        // Mode 0 saves under the camera folder, the public one while no camera photo is known.
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // The clip is 1000 zero bytes, written only so that the path exists when saveVideo reads
        // it.
        Files.write(video.toPath(), new byte[1000]);
        host.media(video.getPath(), 64, 48, 1000, 0, null);
        String saved = (String) host.callPlugin("saveVideo", Host.args("videoPath", video.getPath(), "mode", 0,
            "maxBitrate", 1_000_000, "isNewCodec", true, "isScaleVideo", false));
        assertTrue(saved, saved.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath()));
    }
}
