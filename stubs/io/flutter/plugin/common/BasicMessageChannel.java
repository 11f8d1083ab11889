// Stand-in for Flutter's BasicMessageChannel: sends a message to the Dart end and hands its answer
// to a Reply.
package io.flutter.plugin.common;

public final class BasicMessageChannel {
    public interface Reply {
        void reply(Object reply);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(Object message, Reply callback) {
        messenger.send(name, message, callback::reply);
    }
}
