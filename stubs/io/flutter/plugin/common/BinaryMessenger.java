// Stand-in for Flutter's BinaryMessenger: whatever plays the engine keeps each channel's handler
// under the channel's name and delivers that channel's calls to it.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /**
     * Unlike Flutter, this takes a MethodCallHandler, not BinaryMessageHandler.
     */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
