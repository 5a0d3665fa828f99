/*
 * Creates RSImageView2 platform views, passing each the shared PluginController and the optional
 * "scaleType" creation argument decoded with the standard codec.
 */
package com.obvevik.filter.view;

import android.content.Context;

import com.obvevik.filter.PluginController;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class RSImageViewFactory2 extends PlatformViewFactory {
    private final BinaryMessenger messenger;
    private final PluginController plugin;

    public RSImageViewFactory2(BinaryMessenger messenger, PluginController plugin) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
        this.plugin = plugin;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // A missing scaleType is passed as null, and RSImageView2 then keeps its default.
        final Map<String, Object> argMap = args instanceof Map ? (Map<String, Object>) args : null;
        String scaleType = argMap != null ? (String)argMap.get("scaleType") : null;
        // Every view shares the one controller, so each reads the same image data on "updateView".
        return new RSImageView2(context, messenger, viewId, plugin, scaleType);
    }
}
