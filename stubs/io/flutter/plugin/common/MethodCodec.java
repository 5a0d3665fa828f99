// Stand-in for Flutter's MethodCodec (the host): calls travel decoded, so it has no members.
package io.flutter.plugin.common;

public interface MethodCodec {
}
