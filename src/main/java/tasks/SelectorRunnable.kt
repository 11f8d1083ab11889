/*
 * Whichever of this and PushReplyRunnable sets the flag first answers; the loser does nothing.
 */
package tasks

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/** The timeout of initialize: answers 10002 when nothing else has answered. */
class SelectorRunnable(val kind: Int, val initialized: AtomicBoolean, val reply: MethodChannel.Result) : Runnable {
    override fun run() {
        if (initialized.compareAndSet(false, true)) {
            // A timeout still answers with success; Dart tells it apart by code 10002.
            reply.success(mapOf("code" to "10002", "errorMsg" to "Android Push 初始化超时"))
        }
    }
}
