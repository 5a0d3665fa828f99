/*
 * Creates RSImageView platform views, decoding creation arguments with the standard codec. When an
 * ImageProcessing has been set, each new view gets a supplier that calls previewImage, and an
 * optional "scaleType" argument is applied at once.
 */
package com.obvevik.filter.view;

import android.content.Context;

import com.obvevik.filter.processing.ImageProcessing;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class RSImageViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;
    private ImageProcessing imageProcessing;

    public RSImageViewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    /**
     * Views created while this is null get no supplier, and because a supplier reads this field
     * each time it runs, setting it again redirects existing views too.
     */
    public RSImageViewFactory setImageProcessing(ImageProcessing imageProcessing) {
        this.imageProcessing = imageProcessing;
        return this;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // Arguments that are not a map are treated as absent.
        final Map<String, Object> argMap = args instanceof Map ? (Map<String, Object>) args : null;
        String scaleType = argMap != null ? (String)argMap.get("scaleType") : null;
        RSImageView view = new RSImageView(context, messenger, viewId);
        if (imageProcessing != null) {
            view.setImageProvider(() -> {
                return imageProcessing.previewImage();
            });
        }
        if (scaleType != null) view.setScaleType(scaleType);
        return view;
    }
}
