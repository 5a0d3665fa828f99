/*
 * Flutter platform view showing a zoomable TouchImageView, driven over a per-view method channel.
 * Its picture comes from a supplier the factory sets: on "updateView" the supplier is called, the
 * result is shown and kept, and the bitmap it replaces is recycled. "setScaleType" maps three
 * names onto the view and re-sets the kept bitmap so the new mode takes effect. dispose drops the
 * supplier and detaches the handler.
 */
package com.obvevik.filter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.ortiz.touchview.TouchImageView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.function.Supplier;

public class RSImageView implements PlatformView, MethodChannel.MethodCallHandler {
    private static final String TAG = "RSImageView";

    private final TouchImageView imageView;
    private final MethodChannel methodChannel;

    private final Context context;
    private final int id;

    private Bitmap bitmap;
    /**
     * Null until setImageProvider is called, and getImage then yields null.
     */
    private Supplier<Bitmap> imageProvider = null;

    RSImageView(Context context, BinaryMessenger messenger, int id) {
        this.context = context;
        this.id = id;

        this.imageView = new TouchImageView(context);
        methodChannel = new MethodChannel(messenger, "lutImageView_" + id);
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public View getView() {
        return imageView;
    }

    private Bitmap getImage(Supplier<Bitmap> imageProvider) {
        try {
            // Exceptions from the supplier are swallowed and treated as no image.
            return  imageProvider != null ? imageProvider.get() : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "updateView":
                Bitmap oldBitmap = null;
                Bitmap newBitmap = getImage(imageProvider);
                // A null image keeps the current bitmap, and nothing is recycled.
                if(newBitmap != null) {
                    oldBitmap = bitmap;
                    bitmap = newBitmap;
                    imageView.setImageBitmap(newBitmap);
                }
                // Recycled only after the view has been given the new bitmap, so the view never
                // holds a recycled one.
                if(oldBitmap != null) oldBitmap.recycle();
                result.success(null);
                break;
            case "setScaleType":
                Log.d(TAG, "onMethodCall(): setScaleType " + call.arguments.toString());
                if (setScaleType((String)call.arguments)) {
                    result.success(null);
                } else {
                    result.error("ProcessingError", "Invalid ScaleType!", null);
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }
    // Packs RGBA bytes into ARGB pixels
    private Bitmap bitmapFromRgba(int width, int height, byte[] bytes) {
        // One int per four bytes, e.g. a 2x2 image takes 16 bytes and gives 4 pixels, and
        // setPixels needs at least width*height of them.
        int[] pixels = new int[bytes.length / 4];

        int i = 0;
        int offset = 0;
        while (i < pixels.length) {
            int red = bytes[offset++] & 0xff;
            int green = bytes[offset++] & 0xff;
            int blue = bytes[offset++] & 0xff;
            int alpha = bytes[offset++] & 0xff;

            // The mask with 0xff keeps bytes unsigned, so bytes 0x10, 0x20, 0x30, 0xFF give
            // 0xFF102030 rather than a sign-extended value.
            pixels[i++] = alpha << 24 | red << 16 | green << 8 | blue;
        }

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
        return bmp;
    }

    public void setImageProvider(Supplier<Bitmap> provider) {
        this.imageProvider = provider;
    }

    public boolean setScaleType(String scaleType) {
        Log.d(TAG, "RSImageView(): id=" + id + ", " + scaleType);
        switch (scaleType) {
            case "FIT_START":
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                // The FIT modes clear top-centering, while TOP_CENTER only sets that flag and
                // keeps the current scale type.
                imageView.setTopCenter(false);
                break;
            case "FIT_CENTER":
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setTopCenter(false);
                break;
            case "TOP_CENTER":
                imageView.setTopCenter(true);
                break;
            default:
                // Unknown names change nothing and return false, which onMethodCall reports as
                // "Invalid ScaleType!".
                return false;
        }
        // Re-setting the bitmap makes the view lay it out again under the new mode.
        if(bitmap != null) imageView.setImageBitmap(bitmap);
        return true;
    }

    @Override
    public void dispose() {
        imageProvider = null;
        methodChannel.setMethodCallHandler(null);
    }
}
