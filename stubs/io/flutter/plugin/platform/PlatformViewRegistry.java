// Stand-in for Flutter's PlatformViewRegistry (the host): where plug-ins register view factories.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
