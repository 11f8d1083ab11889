/*
 * Acts as the reply to one push-opened call to Dart, and holds the exact JSON that was sent so it
 * can compare it with what is stored.
 */
package callbacks

import android.content.SharedPreferences
import io.flutter.plugin.common.MethodChannel

/**
 * Dart's answer to onPushOpened: success removes pending_payload while it still holds that JSON;
 * error and notImplemented leave it for consumeInitialPushNotification.
 */
class MethodResultHandler(private val prefs: SharedPreferences, private val payloadJson: String) : MethodChannel.Result {
    override fun success(result: Any?) {
        // Comparing with payloadJson keeps a newer payload that was stored while Dart handled this
        // one.
        if (prefs.getString("pending_payload", null) == payloadJson) {
            prefs.edit().remove("pending_payload").commit()
        }
    }

    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
    }

    override fun notImplemented() {
    }
}
