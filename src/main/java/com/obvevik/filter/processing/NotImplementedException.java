package com.obvevik.filter.processing;

/**
 * Exception thrown by {@link MediaProcessing#processMethodCall(String, java.util.Map)} when the method is not implemented
 */
public class NotImplementedException extends Exception {
    /**
     * Constructs an instance of {@link NotImplementedException} with no message
     */
    public NotImplementedException() {
    }

    /**
     * Constructs an instance of {@code NotImplementedException} with the specified message.
     * Throwing it from a method call leads to {@link io.flutter.plugin.common.MethodChannel.Result#notImplemented()}
     *
     * @param message the detail message.
     */
    public NotImplementedException(String message) {
        // The message shows only in logs; onMethodCall reports notImplemented without it.
        super(message);
    }
}
