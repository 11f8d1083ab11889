/*
 * Turns a raw channel reply into a Kotlin Result and passes it to the wrapped callback.
 */
package webview

import io.flutter.plugin.common.BasicMessageChannel

/**
 * Reads Dart's answer to doUpdateVisitedHistory: a list of more than one is an error, another list
 * is success, and none means the channel was not reached.
 */
class ReplyCallback(val kind: Int, val callback: (Result<Unit>) -> Unit) : BasicMessageChannel.Reply {
    override fun reply(reply: Any?) {
        callback(
            when {
                // Null, or any reply that is not a list, becomes channel-error, with this
                // channel's name in the message.
                reply !is List<*> -> Result.failure(x3.a_2("channel-error", "Unable to establish connection on channel: '$CHANNEL'.", ""))
                // The error list holds code, message and details in that order, for example
                // bad-url, rejected, b.
                reply.size > 1 -> Result.failure(x3.a_2(reply[0] as String, reply[1] as String?, reply[2]))
                else -> Result.success(Unit)
            },
        )
    }

    companion object {
        private const val CHANNEL = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory"
    }
}
