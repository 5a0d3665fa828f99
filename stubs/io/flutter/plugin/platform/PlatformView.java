// Stand-in for Flutter's PlatformView (the host): an Android view shown inside the Flutter UI.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
