// Stand-in for the Flutter engine's BinaryMessenger. Messages travel in process between the app
// and the Dart end as Java objects; no Dart runs.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Takes the answer to one message; null means that no handler took the message. */
    interface BinaryReply {
        void reply(Object reply);
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    /** Sends a message to the other end of the channel. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets this end's handler of the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
