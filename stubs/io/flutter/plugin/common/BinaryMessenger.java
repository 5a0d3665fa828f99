// Stand-in for Flutter's BinaryMessenger (the host). The engine's messenger carries encoded
// messages; here a MethodChannel hands its handler straight to the messenger under the channel
// name, and the host delivers decoded calls to it.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface TaskQueue {
    }

    TaskQueue makeBackgroundTaskQueue();

    /** Registers, or with null removes, the handler for the channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
