// Stand-in for Flutter's PlatformViewFactory (the host): creates a platform view for a view id.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

/**
 * Unlike Flutter's, offers no getCreateArgsCodec().
 */
public abstract class PlatformViewFactory {
    /** The codec of the creation arguments; they travel decoded here, so it is not kept. */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
