/*
 * Zoomable image platform view that draws from PluginController instead of a supplier. On
 * "updateView" it reads the controller's RGBA bytes and size, packs them into an ARGB_8888 bitmap
 * and shows it. "setScaleType" switches among three layout modes and then re-applies the kept
 * bitmap. The initial scale type comes from the constructor and is applied before the channel is
 * opened, and the channel name uses the same "lutImageView_" prefix as RSImageView.
 */
package com.obvevik.filter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.obvevik.filter.PluginController;
import com.ortiz.touchview.TouchImageView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

public class RSImageView2 implements PlatformView, MethodChannel.MethodCallHandler {
    private static final String TAG = "RSImageView2";

    private TouchImageView imageView;
    private final Context context;
    private int id;
    private PluginController plugin;
    private final MethodChannel methodChannel;

    private Bitmap bitmap;

    RSImageView2(Context context, BinaryMessenger messenger, int id, PluginController plugin, String scaleType) {
        this.context = context;
        this.id = id;
        this.plugin = plugin;
        initImageView(scaleType);
        methodChannel = new MethodChannel(messenger, "lutImageView_" + id);
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public View getView() {
        return imageView;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "updateView":
                updateView();
                result.success(null);
                break;
            case "setScaleType":
                Log.d(TAG, "onMethodCall(): setScaleType " + call.arguments.toString());
                if (setScaleType((String)call.arguments)) {
                    // The bitmap is re-set here rather than inside setScaleType, so the call made
                    // from initImageView only sets the mode.
                    if(bitmap != null) imageView.setImageBitmap(bitmap);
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

    private void updateView() {
        try {
            // Any exception is swallowed, leaving the previous bitmap on screen, and the reply is
            // still success.
            byte[] bytes = plugin.getBytesData();
            // The controller's width and height must match its bytes, which need at least
            // width*height*4 entries.
            bitmap = bitmapFromRgba(plugin.getWidth(), plugin.getHeight(), bytes);
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {}
    }

    private boolean setScaleType(String scaleType) {
        switch (scaleType) {
            case "FIT_START":
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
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
                return false;
        }
        // Returns false only for names other than the three handled above, and the view is then
        // left as it was.
        return true;
    }

    // Packs RGBA bytes into ARGB pixels
    private Bitmap bitmapFromRgba(int width, int height, byte[] bytes) {
        // One int per four bytes, e.g. 16 bytes give 4 pixels for a 2x2 image.
        int[] pixels = new int[bytes.length / 4];

        int i = 0;
        int offset = 0;
        while (i < pixels.length) {
            int red = bytes[offset++] & 0xff;
            int green = bytes[offset++] & 0xff;
            int blue = bytes[offset++] & 0xff;
            int alpha = bytes[offset++] & 0xff;

            // Alpha moves from the last byte to the top, so bytes 0x10, 0x20, 0x30, 0xFF become
            // 0xFF102030.
            pixels[i++] = alpha << 24 | red << 16 | green << 8 | blue;
        }

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
        return bmp;
    }

    /**
     * The view must exist before setScaleType, which dereferences it; a null scaleType keeps the
     * view's default.
     */
    private void initImageView(String scaleType) {
        Log.d(TAG, "initImageView(): id=" + id + ", " + scaleType);
        imageView = new TouchImageView(context);
        if (scaleType != null) setScaleType(scaleType);
    }

    @Override
    public void dispose() {
        // Only the handler is detached; the view and its bitmap stay as they are.
        methodChannel.setMethodCallHandler(null);
    }
}
