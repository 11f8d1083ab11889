// Stand-in for Flutter's DartExecutor, the engine's messenger. It also gives the Dart end of the
// same channels (field dart), so that a launcher or a test can play the Dart side.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

public final class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    /** The other end: what one end sends reaches the handler that the other end set. */
    public final DartExecutor dart;

    public DartExecutor() {
        this.dart = new DartExecutor(this);
    }

    private DartExecutor(DartExecutor peer) {
        this.dart = peer;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = dart.handlers.get(channel);
        if (handler == null) {
            callback.reply(null);
        } else {
            // The handler runs inside send, so the reply may come before send returns; Flutter's
            // engine answers asynchronously.
            handler.onMessage(message, callback);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        handlers.put(channel, handler);
    }
}
