package com.obvevik.filter.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Part of the host: on a device an ARGB_8888 bitmap's memory is R, G, B, A bytes, and that is what
 * copyPixelsToBuffer gives. Robolectric's native graphics keep the desktop order (B, G, R, A), so
 * this shadow turns the copied bytes into the device's order.
 */
@Implements(value = Bitmap.class, minSdk = 26, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowRgbaBitmap extends ShadowNativeBitmap {
    /**
     * Probed once, then kept for the rest of the run.
     */
    private static Boolean desktopOrder;

    @RealObject
    private Bitmap bitmap;

    @Implementation
    protected void copyPixelsToBuffer(Buffer dst) {
        // Only the bytes this call writes, from the buffer's starting position on, are swapped.
        int start = dst.position();
        // @Direct calls the real copy rather than this shadow, which avoids calling itself.
        reflector(BitmapReflector.class, bitmap).copyPixelsToBuffer(dst);
        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888 && isDesktopOrder()) {
            ByteBuffer bytes = (ByteBuffer) dst;
            // Works on whole 4-byte pixels only, swapping the first and third bytes; the second
            // and fourth bytes stay in place.
            for (int i = start; i + 3 < dst.position(); i += 4) {
                byte blue = bytes.get(i);
                bytes.put(i, bytes.get(i + 2));
                bytes.put(i + 2, blue);
            }
        }
    }

    /** Whether a blue pixel is copied out blue byte first. */
    private static boolean isDesktopOrder() {
        if (desktopOrder == null) {
            // 0xFF0000FF is opaque blue; if its first copied byte is 0xFF, blue comes first, which
            // is the desktop order.
            Bitmap probe = Bitmap.createBitmap(new int[]{0xFF0000FF}, 1, 1, Bitmap.Config.ARGB_8888);
            ByteBuffer pixel = ByteBuffer.allocate(4);
            reflector(BitmapReflector.class, probe).copyPixelsToBuffer(pixel);
            desktopOrder = pixel.get(0) == (byte) 0xFF;
        }
        return desktopOrder;
    }

    @ForType(Bitmap.class)
    interface BitmapReflector {
        @Direct
        void copyPixelsToBuffer(Buffer dst);
    }
}
