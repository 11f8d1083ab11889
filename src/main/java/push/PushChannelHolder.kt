/*
 * JvmField makes channel a plain static field; it stays null until assigned.
 */
package push

import io.flutter.plugin.common.MethodChannel

/** The push channel to Dart, set once MainActivity has configured its engine. */
object PushChannelHolder {
    @JvmField
    var channel: MethodChannel? = null
}
