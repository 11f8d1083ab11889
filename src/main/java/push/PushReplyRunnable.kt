/*
 * Posted by SelectorCallback onto the plugin's main handler. The AtomicBoolean it shares with
 * SelectorRunnable lets exactly one of them answer.
 */
package push

import app.image.AliyunPushPlugin
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean
import tasks.SelectorRunnable

/** Answers initialize with payload, unless the register callback or the timeout answered first. */
class PushReplyRunnable(
    val initialized: AtomicBoolean,
    val plugin: AliyunPushPlugin,
    val timeout: SelectorRunnable,
    val reply: MethodChannel.Result,
    val payload: Map<String, String?>,
    val kind: Int,
) : Runnable {
    override fun run() {
        if (initialized.compareAndSet(false, true)) {
            // The winner unposts the timeout so that it never runs needlessly.
            plugin.mainHandler.removeCallbacks(timeout)
            reply.success(payload)
        }
    }
}
