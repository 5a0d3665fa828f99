/*
 * Parameterized Robolectric tests that run every case once per plug-in entry, attaching a fresh
 * Host before each test and detaching it after. Cases drive the filterImage channel with a 4 × 2
 * two-colour photo and an inverting LUT. They check preview sizes, the LUT stack's byte layout,
 * the edited pixels, gallery thumbnails, saving, and how lutImageView draws the result in each
 * scale type. Where the two entries behave differently, the imageProcessing flag selects the
 * expected request and reply.
 */
package com.obvevik.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.obvevik.filter.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The photo jobs through channel filterImage and view lutImageView, for both plug-in entries. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PhotoJobsTest {
    // The 4x2 photo: columns 0-1 colour A, columns 2-3 colour B.
    private static final int A = 0xFFC8285A; // 200, 40, 90
    /**
     * A and B differ in every channel, and so do their inversions, so a swapped column or a
     * skipped LUT changes the compared colour.
     */
    private static final int B = 0xFF1EA0DC; // 30, 160, 220

    /**
     * The name pattern puts the entry name into each test's reported name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> entries() {
        return Arrays.asList(new Object[]{"FilterTexturePlugin"}, new Object[]{"PluginController"});
    }

    private final String entry;
    /**
     * True only for FilterTexturePlugin; it selects the ImageProcessing-style arguments and
     * replies in makesLutThumbnails and savesPhoto.
     */
    private final boolean imageProcessing;
    private Host host;

    public PhotoJobsTest(String entry) {
        this.entry = entry;
        imageProcessing = entry.equals("FilterTexturePlugin");
    }

    @Before
    public void attach() throws Exception {
        host = new Host(entry);
    }

    @After
    public void detach() {
        host.detach();
    }

    private Object call(String method, Object... keyValues) {
        return host.call("filterImage", method, Host.args(keyValues));
    }

    private String photo() throws Exception {
        // The pixel array is row-major, so each row reads A, A, B, B.
        return Host.png(entry + ".png", Bitmap.createBitmap(new int[]{A, A, B, B, A, A, B, B}, 4, 2, Bitmap.Config.ARGB_8888));
    }

    /** Loads the photo as preview and makes the LUT stack an inverting LUT. */
    private void loadAndInvert() throws Exception {
        // The order matters: the photo is loaded first, the stack is emptied, and LUT 7 is sent.
        // It is then added to the stack as a 25-point cube at alpha 255, and finally the stack is
        // applied to the preview.
        call("createInput", "imagePath", photo(), "isFull", false);
        call("emptyLutSum");
        call("sendLut", "lutId", 7, "lutData", Host.lut(v -> 255 - v));
        call("applyLutSum", "lutId", 7, "dimSize", 25, "alpha", 255);
        call("applyLuts", "isFull", false, "retouch", false);
    }

    /**
     * XOR flips the three colour bytes and keeps alpha: A 0xFFC8285A becomes 0xFF37D7A5, that is
     * (55, 215, 165).
     */
    private static int invert(int argb) {
        return argb ^ 0xFFFFFF;
    }

    /**
     * Packs an RGBA byte quadruple into the ARGB layout of Bitmap.getPixel, so results compare
     * directly with A and B.
     */
    private static int pixel(byte[] rgba, int i) {
        return (rgba[4 * i + 3] & 255) << 24 | (rgba[4 * i] & 255) << 16 | (rgba[4 * i + 1] & 255) << 8 | rgba[4 * i + 2] & 255;
    }

    /**
     * Checks all four bytes, alpha included; the unsigned shift keeps the top byte from turning
     * negative.
     */
    private static void assertColor(int expected, int actual, int tolerance) {
        for (int shift = 0; shift < 32; shift += 8)
            assertEquals(Integer.toHexString(actual), expected >>> shift & 255, actual >>> shift & 255, tolerance);
    }

    /** The 4x2 photo's pixels, inverted or not. */
    private static void assertPhoto(byte[] rgba, boolean inverted, int tolerance) {
        // 4 × 2 pixels × 4 bytes = 32.
        assertEquals(32, rgba.length);
        for (int i = 0; i < 8; i++) {
            // Within each 4-pixel row, indexes 0-1 are A and 2-3 are B.
            int expected = i % 4 < 2 ? A : B;
            assertColor(inverted ? invert(expected) : expected, pixel(rgba, i), tolerance);
        }
    }

    @Test
    public void loadsPhotoAsPreviewAndFull() throws Exception {
        // Previews are at most 1280 px on the longer side: 2560x8 loads as 1280x4.
        String big = Host.png(entry + "-big.png", Bitmap.createBitmap(2560, 8, Bitmap.Config.ARGB_8888));
        assertArrayEquals(new int[]{1280, 4}, (int[]) call("createInput", "imagePath", big, "isFull", false));
        assertArrayEquals(new int[]{2560, 8}, (int[]) call("createInput", "imagePath", big, "isFull", true));
        Object missing = call("createInput", "imagePath", big + ".missing", "isFull", false);
        // An unreadable path is answered with a Host.Error of code ProcessingError, not with a
        // size.
        assertEquals("ProcessingError", ((Host.Error) missing).code);
    }

    @Test
    public void buildsAndReadsLutStack() {
        call("emptyLutSum");
        // Right after emptyLutSum, getLutData answers the identity cube.
        byte[] identity = (byte[]) call("getLutData");
        call("sendLutData", "lutId", 7, "lutData", Host.lut(v -> 255 - v));
        call("applyLutSum", "lutId", 7, "dimSize", 25, "alpha", 255);
        byte[] inverted = (byte[]) call("getLutData");
        // LUT 8 was never sent, so adding it must leave the stack's data as it was.
        call("applyLutSum", "lutId", 8, "dimSize", 25, "alpha", 255);
        assertArrayEquals(inverted, (byte[]) call("getLutData"));

        assertEquals(46875, identity.length);
        for (int i = 0; i < 46875; i++) {
            // Byte i is channel i%3 of entry i/3; red varies fastest, then green, then blue.
            int index = i / 3 / new int[]{1, 25, 625}[i % 3] % 25;
            assertEquals(index * 255 / 24, identity[i] & 255);
            // Inversion is allowed to round by one step.
            assertEquals(255 - index * 255 / 24, inverted[i] & 255, 1);
        }
    }

    @Test
    public void appliesStackToPhoto() throws Exception {
        call("createInput", "imagePath", photo(), "isFull", false);
        call("emptyLutSum");
        // An empty stack applies as the identity, so the photo comes back within 1 per channel.
        call("applyLuts", "isFull", false, "retouch", false);
        assertPhoto((byte[]) call("getImage", "isFull", false, "isAddLogo", false), false, 1);

        loadAndInvert();
        assertPhoto((byte[]) call("getImage", "isFull", false, "isAddLogo", false), true, 2);
    }

    @Test
    public void makesLutThumbnails() throws Exception {
        // LUT 7 is sent before the gallery input; LUT 8 is never sent, and its thumbnail must show
        // the plain photo.
        call("sendLut", "lutId", 7, "lutData", Host.lut(v -> 255 - v));
        // ImageProcessing takes the encoded photo and answers JPEGs of its centre square at 400 px;
        // PluginController takes the path and answers RGBA at the photo's size (never enlarged).
        Object size = imageProcessing
            ? call("createGalleryInput", "imageData", Files.readAllBytes(new File(photo()).toPath()))
            : call("createGalleryInput", "imagePath", photo());
        assertArrayEquals(imageProcessing ? new int[]{400, 400} : new int[]{4, 2}, (int[]) size);
        for (int lutId : new int[]{8, 7}) {
            byte[] thumbnail = (byte[]) call("getGalleryImage", "lutId", lutId);
            boolean inverted = lutId == 7;
            if (imageProcessing) {
                // The centre square holds columns 1 (A) and 2 (B); JPEG quality 20 blurs a little.
                Bitmap jpeg = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
                assertEquals(400, jpeg.getWidth());
                // x = 100 and x = 300 fall in the left and right halves of the 400-px square,
                // which come from columns 1 and 2.
                assertColor(inverted ? invert(A) : A, jpeg.getPixel(100, 200), 10);
                assertColor(inverted ? invert(B) : B, jpeg.getPixel(300, 200), 10);
            } else {
                // The un-inverted thumbnail must match exactly; the inverted one is allowed to
                // round by 2.
                assertPhoto(thumbnail, inverted, inverted ? 2 : 0);
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void savesPhoto() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        String photo = photo();
        Bitmap saved;
        if (imageProcessing) {
            Object[] save = {"isFull", false, "isAddLogo", false, "savePath", folder.getPath(), "saveName", "saved"};
            // Saving before any photo is loaded answers status 1; after loading, it answers status
            // 0 and the path savePath/saveName.jpg.
            assertEquals(1, ((Map<String, Object>) call("saveImage", save)).get("status"));
            call("createInput", "imagePath", photo, "isFull", false);
            Map<String, Object> reply = (Map<String, Object>) call("saveImage", save);
            assertEquals(0, reply.get("status"));
            assertEquals(new File(folder, "saved.jpg").getPath(), reply.get("path"));
            saved = BitmapFactory.decodeFile((String) reply.get("path"));
        } else {
            // Mode 0 views the new MediaStore row, modes 1-3 share it (2: Instagram).
            call("completeImageExport", "mode", 0, "path", photo, "isEditBeforeSave", true);
            // The viewing intent's data is the new MediaStore row, which is decoded at the end to
            // check the saved pixels.
            Intent view = host.startedActivities().get(0);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            Uri row = view.getData();
            assertEquals("media", row.getAuthority());
            call("completeImageExport", "mode", 2, "path", photo, "isEditBeforeSave", true);
            // The started intent carries the actual send intent as its EXTRA_INTENT, with the same
            // kind of MediaStore row as its stream.
            Intent share = host.startedActivities().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("com.instagram.android", share.getPackage());
            assertEquals("media", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
            saved = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(row));
        }
        // Tolerance 8 leaves room for loss in the saved file's encoding.
        assertEquals(4, saved.getWidth());
        assertColor(A, saved.getPixel(0, 0), 8);
        assertColor(B, saved.getPixel(3, 1), 8);
    }

    @Test
    public void previewViewShowsEditedPhotoInEachScaleType() throws Exception {
        host.view("lutImageView", 1, Host.args("scaleType", "FIT_START"));
        loadAndInvert();
        // updateView answers null once the view has drawn the edited preview.
        assertNull(host.call("lutImageView_1", "updateView", null));
        int a = invert(A), b = invert(B);

        // FIT_START: the photo, scaled 2x to 8x4, at the left of a 16x4 view.
        Bitmap screen = host.snapshot("lutImageView_1", 16, 4);
        // The 4 × 2 photo scales by min(16/4, 4/2) = 2 to 8 × 4 at the left. x = 1 falls in column
        // 0 (A), x = 6 in column 3 (B), and x = 12 lies past the photo, so it is transparent.
        assertColor(a, screen.getPixel(1, 1), 3);
        assertColor(b, screen.getPixel(6, 1), 3);
        assertEquals(0, screen.getPixel(12, 1));

        // TOP_CENTER: centred in the 16x4 view, at the top of an 8x8 one.
        assertNull(host.call("lutImageView_1", "setScaleType", "TOP_CENTER"));
        // Still scaled 2×, the 8-px-wide image is centred in 16 px at x 4-11, so x = 5 shows A and
        // x = 10 shows B.
        screen = host.snapshot("lutImageView_1", 16, 4);
        assertEquals(0, screen.getPixel(1, 1));
        assertColor(a, screen.getPixel(5, 1), 3);
        assertColor(b, screen.getPixel(10, 1), 3);
        // In 8 × 8 the scale is min(2, 4) = 2, giving 8 × 4 on rows 0-3; row 6 stays empty.
        screen = host.snapshot("lutImageView_1", 8, 8);
        assertColor(a, screen.getPixel(1, 1), 3);
        assertEquals(0, screen.getPixel(1, 6));

        // FIT_CENTER: rows 2-5 of the 8x8 view.
        assertNull(host.call("lutImageView_1", "setScaleType", "FIT_CENTER"));
        // FIT_CENTER puts the same 8 × 4 image on rows 2-5, leaving row 0 empty.
        screen = host.snapshot("lutImageView_1", 8, 8);
        assertEquals(0, screen.getPixel(1, 0));
        assertColor(a, screen.getPixel(1, 3), 3);

        // An unknown scale type is answered with a ProcessingError rather than falling back to
        // another type.
        Object unknown = host.call("lutImageView_1", "setScaleType", "STRETCH");
        assertEquals("ProcessingError", ((Host.Error) unknown).code);

        // A view made without a scale type works too; a disposed view's channel answers no more.
        host.view("lutImageView", 2, null);
        // A view created with null arguments still answers updateView with null.
        assertNull(host.call("lutImageView_2", "updateView", null));
        host.dispose("lutImageView_1");
        // After dispose, the view's channel no longer reaches a handler, so a call yields
        // Host.Error.
        assertTrue(host.call("lutImageView_1", "updateView", null) instanceof Host.Error);
    }
}
