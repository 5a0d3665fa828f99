// Stand-in for Flutter's MessageCodec (the host): creation arguments travel decoded, so it has no
// members.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
