package com.obvevik.filter.view;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Creates a FlutterVideoView for each "lutVideoView" platform view; each view answers on its own
 * channel "lutVideoView_<id>". The creation arguments are not used.
 */
public class VideoViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;

    public VideoViewFactory(BinaryMessenger messenger) {
        // Creation arguments are decoded with the standard codec, but create ignores them, so null
        // arguments work as well.
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // The view id picks the channel name, so each live video view needs its own id.
        return new FlutterVideoView(context, messenger, viewId);
    }
}
