/*
 * Maps the push SDK's register outcome to the answer map for initialize. It hands that map to
 * PushReplyRunnable on the plugin's main handler, where the shared flag lets only one answer
 * through.
 */
package callbacks

import app.image.AliyunPushPlugin
import com.alibaba.sdk.android.push.CommonCallback
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean
import push.PushReplyRunnable
import tasks.SelectorRunnable

/** The register callback: its answer goes to Dart from the plugin's main handler. */
class SelectorCallback(
    val plugin: AliyunPushPlugin,
    val reply: MethodChannel.Result,
    val initialized: AtomicBoolean,
    val timeout: SelectorRunnable,
    val kind: Int,
) : CommonCallback {
    /**
     * 10000 is the success code that Dart reads; a failure passes on the SDK's own code and
     * message.
     */
    override fun onSuccess(response: String?) = answer(mapOf("code" to "10000"))

    override fun onFailed(errorCode: String?, errorMessage: String?) = answer(mapOf("code" to errorCode, "errorMsg" to errorMessage))

    private fun answer(payload: Map<String, String?>) {
        plugin.mainHandler.post(PushReplyRunnable(initialized, plugin, timeout, reply, payload, 0))
    }
}
