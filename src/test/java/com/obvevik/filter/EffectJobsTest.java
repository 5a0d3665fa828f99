package com.obvevik.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.obvevik.filter.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.function.IntBinaryOperator;

/** Finishing effects, crop and rotate, the retouch layer and the logo, through filterImage. */
@RunWith(RobolectricTestRunner.class)
public class EffectJobsTest {
    private static final String[] ENTRIES = {"FilterTexturePlugin", "PluginController"};
    private static final String CH = "filterImage";
    private Host host;

    private static String png(String name, int w, int h, IntBinaryOperator argb) throws Exception {
        int[] c = new int[w * h];
        for (int i = 0; i < c.length; i++) c[i] = argb.applyAsInt(i % w, i / w);
        return Host.png(name, Bitmap.createBitmap(c, w, h, Bitmap.Config.ARGB_8888));
    }

    private Object call(String method, Object... args) {
        Object r = host.call(CH, method, Host.args(args));
        // Both an error and not-implemented fail the test, so every method used here must be bound
        // on both entries.
        assertTrue(method + ": " + r, !(r instanceof Host.Error) && r != Host.NOT_IMPLEMENTED);
        return r;
    }

    private int[] load(String path, boolean full) {
        return (int[]) call("createInput", "imagePath", path, "isFull", full);
    }

    private byte[] image(boolean full, boolean logo) {
        return (byte[]) call("getImage", "isFull", full, "isAddLogo", logo);
    }

    private void effect(String name, int alpha) {
        call(name, "alpha", alpha, "isFull", false);
    }

    private static int at(byte[] img, int w, int x, int y, int c) {
        // RGBA buffer, 4 bytes a pixel, row width w.
        return img[(y * w + x) * 4 + c] & 0xFF;
    }

    private static void assertRgb(String msg, int[] rgb, byte[] img, int w, int x, int y, int tolerance) {
        for (int c = 0; c < 3; c++)
            assertEquals(msg + " " + x + "," + y + " c" + c, rgb[c], at(img, w, x, y, c), tolerance);
        // Every effect must leave alpha opaque.
        assertEquals(255, at(img, w, x, y, 3));
    }

    /**
     * Change of the stripes photo: {sum over dark pixels, sum over bright pixels, largest
     * darkening, largest brightening, changes towards the mean (125)}.
     */
    private static int[] contrastChange(byte[] before, byte[] after) {
        int[] r = new int[5];
        for (int i = 0; i < before.length; i++) {
            // The stripes are 60 and 190, so 125 splits them: bright is 0 for dark pixels and 1
            // for bright ones, and it indexes r.
            int d = (after[i] & 0xFF) - (before[i] & 0xFF), bright = (before[i] & 0xFF) > 125 ? 1 : 0;
            // Alpha bytes (every fourth) and unchanged channels are skipped.
            if (i % 4 == 3 || d == 0) continue;
            r[bright] += d;
            r[d < 0 ? 2 : 3] = Math.max(r[d < 0 ? 2 : 3], Math.abs(d));
            // Counts dark pixels that brighten and bright pixels that darken.
            r[4] += (d > 0) == (bright == 1) ? 0 : 1;
        }
        return r;
    }

    @Test
    public void finishingEffects() throws Exception {
        // 400 px wide, so that the detail layers' blurs (sigma 0.3% and 1.5% of 400) act on 4-px stripes.
        String stripes = png("stripes.png", 400, 4, (x, y) -> x / 4 % 2 == 0 ? 0xFF3C3C3C : 0xFFBEBEBE);
        String flat = png("flat.png", 16, 16, (x, y) -> 0xFF808080);
        for (String entry : ENTRIES) {
            host = new Host(entry);
            load(stripes, false);
            byte[] before = image(false, false);
            for (String name : new String[]{"applyTexture", "applySharpen", "applyVignette", "applyNoise"}) {
                // At alpha 0 each effect must leave the image byte-identical.
                effect(name, 0);
                assertArrayEquals(entry + " " + name + " 0", before, image(false, false));
            }
            effect("applyTexture", 100);
            // Mid-size detail (fine blur minus coarse blur) raises the stripes' contrast.
            int[] texture = contrastChange(before, image(false, false));
            // A negative dark sum together with a positive bright sum means the contrast rose.
            assertTrue(entry + " texture " + Arrays.toString(texture), texture[0] < 0 && texture[1] > 0);

            // Reloading resets the preview, so sharpen acts on the original stripes rather than
            // the textured result.
            load(stripes, false);
            effect("applySharpen", 120);
            int[] sharpen = contrastChange(before, image(false, false));
            // Fine detail (photo minus fine blur) clamped to [0.44, 0.52]: every pixel moves away
            // from its neighbours, dark halos up to 255*0.75*0.06, bright ones up to 255*0.75*0.02.
            assertTrue(entry + " sharpen " + Arrays.toString(sharpen),
                sharpen[4] == 0 && sharpen[2] > sharpen[3] && sharpen[3] > 0 && sharpen[2] <= 12);

            // A flat photo has no detail to add.
            load(flat, false);
            byte[] grey = image(false, false);
            effect("applyTexture", 100);
            effect("applySharpen", 120);
            assertArrayEquals(entry + " flat", grey, image(false, false));

            // Vignette, shade 150/300: corner (0,0) has d = 7.5*sqrt2 / (8*sqrt2) = 0.9375 of the
            // corner distance, t = (d - 0.7) / 0.3 = 0.79, factor 1 - 0.5 * (1 - e^(-7t^2)) / (1 - e^-7)
            // = 0.506, so 128 -> 65; the middle (d < 0.7) keeps 128.
            effect("applyVignette", 150);
            byte[] vignette = image(false, false);
            // Tolerance 0: the vignette factor must round to exactly 65.
            assertRgb(entry + " vignette", new int[]{65, 65, 65}, vignette, 16, 0, 0, 0);
            assertRgb(entry + " vignette", new int[]{65, 65, 65}, vignette, 16, 15, 15, 0);
            assertRgb(entry + " vignette", new int[]{128, 128, 128}, vignette, 16, 8, 8, 0);
            // Pixel (0,8) is 7.5 and 0.5 px from the centre, so d = 7.52 / 11.31 = 0.665 < 0.7 and
            // it keeps 128.
            assertRgb(entry + " vignette", new int[]{128, 128, 128}, vignette, 16, 0, 8, 0);

            // Grain, depth 250/500: one luminance offset of up to +-64 a pixel, mean about 0.
            load(flat, false);
            effect("applyNoise", 250);
            byte[] noise = image(false, false);
            int sum = 0, spread = 0;
            for (int p = 0; p < 256; p++) {
                // With y 0 and width 16, x = p walks all 256 pixels in buffer order.
                int d = at(noise, 16, p, 0, 0) - 128;
                // All three channels get the same offset, so the grain only changes luminance.
                assertRgb(entry + " grain", new int[]{d + 128, d + 128, d + 128}, noise, 16, p, 0, 0);
                assertTrue(Math.abs(d) <= 64);
                sum += d;
                spread = Math.max(spread, Math.abs(d));
            }
            // The mean offset stays within +-8 and some pixel moves more than 30, so the grain is
            // neither biased nor vanishing.
            assertTrue(entry + " grain mean " + sum / 256.0, Math.abs(sum) < 8 * 256 && spread > 30);
            host.detach();
        }
    }

    @Test
    public void cropAndRotate() throws Exception {
        // 2560x4 loads as a 1280x2 preview (scale 0.5). Red = blue, as the byte order of a
        // Bitmap's buffer differs between Android (RGBA) and Robolectric's native graphics (BGRA).
        IntBinaryOperator src = (x, y) -> 0xFF000000 | (x & 255) * 0x10001 | y * 60 << 8;
        String photo = png("wide.png", 2560, 4, src);
        byte[] layer = new byte[2560 * 4 * 4];
        for (int p = 0; p < 2560 * 4; p++) {
            // Layer red is 255 - (x & 255), green is y * 60, blue is 7.
            layer[p * 4] = (byte) (255 - (p % 2560 & 255));
            layer[p * 4 + 1] = (byte) (p / 2560 * 60);
            layer[p * 4 + 2] = 7;
            layer[p * 4 + 3] = (byte) 255;  // all portrait: blended fully at the default alphas
        }
        for (String entry : ENTRIES) {
            host = new Host(entry);
            // 2560 px is twice the 1280 px preview limit, so the preview is 1280x2.
            assertArrayEquals(new int[]{1280, 2}, load(photo, false));
            byte[] preview = image(false, false);
            // Turned 180 degrees about the centre: the top row of the turned preview is its bottom row reversed.
            assertArrayEquals(new int[]{4, 1}, (int[]) call("applyCropRotate", "angle", 180.0, "cropW", 4,
                "cropH", 1, "offsetW", 0.0, "offsetH", 0.0, "isFull", false));
            byte[] turned = image(false, false);
            for (int x = 0; x < 4; x++)
                for (int c = 0; c < 4; c++)
                    assertEquals(entry + " turned", at(preview, 1280, 1279 - x, 1, c), at(turned, 4, x, 0, c));

            // Loading full size before the retouch layer and the crop makes both act on the 2560x4
            // image.
            assertArrayEquals(new int[]{2560, 4}, load(photo, true));
            assertArrayEquals(new int[]{2560, 4}, (int[]) call("createRetouchInput", "width", 2560, "height", 4,
                "imageData", layer, "isFull", true));
            // Preview-space values over the scale 0.5: 8x2 at (200, 2) of the full photo.
            assertArrayEquals(entry, new int[]{8, 2}, (int[]) call("applyCropRotate", "angle", 0.0, "cropW", 4,
                "cropH", 1, "offsetW", 100.0, "offsetH", 1.0, "isFull", true));
            byte[] crop = image(true, false);
            assertEquals(8 * 2 * 4, crop.length);
            for (int y = 0; y < 2; y++)
                for (int x = 0; x < 8; x++) {
                    // The crop at (200, 2) covers rows 2-3, the last two rows of the 4-row photo.
                    int c = src.applyAsInt(200 + x, 2 + y);
                    assertRgb(entry + " crop", new int[]{c >> 16 & 255, c >> 8 & 255, c & 255}, crop, 8, x, y, 0);
                }

            host.view("lutImageView", 1, Host.args("scaleType", "FIT_CENTER"));
            host.call("lutImageView_1", "updateView", null);
            Bitmap shown = ((BitmapDrawable) ((ImageView) host.viewOf("lutImageView_1")).getDrawable()).getBitmap();
            // The view shows exactly the 8x2 crop.
            assertEquals(entry + " view", 8 * 2, shown.getWidth() * shown.getHeight());
            // getPixel returns ARGB, and src is in the same form. Since red equals blue, the
            // comparison holds in either byte order.
            assertEquals(entry + " view", src.applyAsInt(207, 3), shown.getPixel(7, 1));

            // The retouch layer was cropped with the photo.
            call("applyRetouch", "isFull", true);
            byte[] retouched = image(true, false);
            for (int y = 0; y < 2; y++)
                for (int x = 0; x < 8; x++)
                    assertRgb(entry + " retouch crop", new int[]{55 - x, (2 + y) * 60, 7}, retouched, 8, x, y, 0);

            // A later effect works on the crop: its corners darken, its middle keeps its pixels.
            call("applyVignette", "alpha", 300, "isFull", true);
            byte[] vignette = image(true, false);
            // 8 * 2 pixels * 4 bytes.
            assertEquals(64, vignette.length);
            // The corners must fall below their retouched values: 55 (red at x 0) and 180 (green
            // in row 1).
            assertTrue(entry + " vignette", at(vignette, 8, 0, 0, 0) < 55 && at(vignette, 8, 7, 1, 1) < 180);
            // Pixel (3,0) keeps its retouched 55 - 3, 60 * 2, 7.
            assertRgb(entry + " vignette middle", new int[]{52, 120, 7}, vignette, 8, 3, 0, 0);
            host.detach();
        }
    }

    @Test
    public void retouchLayer() throws Exception {
        String photo = png("grey4x2.png", 4, 2, (x, y) -> 0xFF646464);
        // Server layer 2x1: a retouched portrait pixel (alpha 255) and a dodge/burn pixel (alpha 0).
        byte[] layer = {(byte) 200, 0, (byte) 200, (byte) 255, 0, (byte) 200, 0, 0};
        for (String entry : ENTRIES) {
            host = new Host(entry);
            load(photo, false);
            byte[] before = image(false, false);
            call("applyRetouch", "isFull", false);
            // Without a layer, applyRetouch changes nothing.
            assertArrayEquals(entry + " no layer", before, image(false, false));

            assertArrayEquals(new int[]{4, 2}, (int[]) call("createRetouchInput", "width", 2, "height", 1,
                "imageData", layer, "isFull", false));
            call("setRetouchAlpha", "dodgeBurnAlpha", 0.5, "portraitAlpha", 1.0);
            call("applyRetouch", "isFull", false);
            // Resized to 4x2 (bilinear, pixel centres): columns p0, 3/4 p0 + 1/4 p1, 1/4 p0 + 3/4 p1, p1.
            // Column 1: a = 191/255, blend = a + 0.5 (1 - a) = 0.8745: 100 +- 50 * 0.8745 -> 144, 56.
            // Column 3: a = 0, blend 0.5: 100 + (0|200 - 100) / 2 -> 50, 150.
            int[][] expected = {{200, 0, 200}, {144, 56, 144}, null, {50, 150, 50}};
            byte[] out = image(false, false);
            for (int y = 0; y < 2; y++)
                for (int x : new int[]{0, 1, 3})
                    assertRgb(entry + " retouch", expected[x], out, 4, x, y, 0);

            // An inverting LUT on top of the retouched output.
            call("emptyLutSum");
            call("sendLut1", "lutId", 1, "lutData", Host.lut(v -> 255 - v));
            call("applyLutSum", "lutId", 1, "dimSize", 25, "alpha", 255);
            call("applyLuts", "isFull", false, "retouch", true);
            byte[] lut = image(false, false);
            for (int y = 0; y < 2; y++)
                for (int x : new int[]{0, 1, 3})
                    assertRgb(entry + " lut", new int[]{255 - expected[x][0], 255 - expected[x][1], 255 - expected[x][2]}, lut, 4, x, y, 2);

            // A layer sent after a crop gets that crop: columns 2-3 of row 1, at full blend.
            call("applyCropRotate", "angle", 0.0, "cropW", 2, "cropH", 1, "offsetW", 2.0, "offsetH", 1.0, "isFull", false);
            call("createRetouchInput", "width", 2, "height", 1, "imageData", layer, "isFull", false);
            call("applyRetouch", "isFull", false);
            assertRgb(entry + " retouch after crop", new int[]{0, 200, 0}, image(false, false), 2, 1, 0, 0);
            host.detach();
        }
    }

    @Test
    public void logo() throws Exception {
        Bitmap logo = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.logo);
        int lw = logo.getWidth(), lh = logo.getHeight();
        // The logo's middle pixel as its buffer gives it to the kernel (opaque: a solid shape).
        ByteBuffer buffer = ByteBuffer.allocate(lw * lh * 4);
        logo.copyPixelsToBuffer(buffer);
        int[] mid = new int[4];
        // Byte offset of the middle pixel, (lw/2, lh/2), in the RGBA buffer.
        for (int c = 0; c < 4; c++) mid[c] = buffer.get((lh / 2 * lw + lw / 2) * 4 + c) & 0xFF;
        assertEquals("solid logo middle", 255, mid[3]);
        String cache = RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath();
        for (String entry : ENTRIES) {
            host = new Host(entry);
            // 64 px wide: the logo is scaled down to a quarter of the width; 400 px: kept at its size.
            for (int w : new int[]{64, 400}) {
                int h = w / 4;
                // The logo's longer side is scaled to at most a quarter of the width and never
                // enlarged. For w 64 that limit is 16 px.
                float s = Math.min(1f, w / 4f / Math.max(lw, lh));
                int ew = (int) (lw * s), eh = (int) (lh * s);
                load(png("logo" + w + ".png", w, h, (x, y) -> 0xFF323232), false);
                // Only FilterTexturePlugin's handler is tested with saveImage here.
                if (entry.equals("FilterTexturePlugin")) {
                    Map<?, ?> saved = (Map<?, ?>) call("saveImage", "isFull", false, "isAddLogo", true,
                        "savePath", cache, "saveName", "logo" + w);
                    assertEquals(0, saved.get("status"));
                    Bitmap jpeg = BitmapFactory.decodeFile((String) saved.get("path"));
                    // The logo sits in the bottom-right corner, so its centre is at (w - ew/2, h -
                    // eh/2).
                    int got = jpeg.getPixel(w - ew / 2, h - eh / 2), far = jpeg.getPixel(2, 2);
                    for (int c = 0; c < 3; c++) {
                        // getPixel is ARGB, so shift 16 - 8c picks red, green and blue for c = 0,
                        // 1, 2. Tolerance 12 covers JPEG loss.
                        assertEquals(entry + " saved logo", mid[c], got >> 16 - 8 * c & 255, 12);
                        assertEquals(entry + " saved photo", 0x32, far >> 8 * c & 255, 12);
                    }
                }
                byte[] img = image(false, true);
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        if (x < w - ew || y < h - eh)
                            assertRgb(entry + " outside the logo", new int[]{50, 50, 50}, img, w, x, y, 0);
                assertRgb(entry + " logo " + w, mid, img, w,
                    w - ew + ew / 2, h - eh + eh / 2, 0);
            }
            host.detach();
        }
    }
}
