// Stand-in for the push SDK's CloudPushService, CommonCallback and MessageReceiver: a plain local
// push service with no server. register answers its callback on the main looper, from what init
// was given; the notification-opened event is a broadcast of this stand-in.
package com.alibaba.sdk.android.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.UUID

interface CommonCallback {
    fun onSuccess(response: String?)

    fun onFailed(errorCode: String?, errorMessage: String?)
}

class CloudPushService(private val appKey: String) {
    /**
     * Ignores the level, whereas the push SDK's CloudPushService sets its logging level by it.
     */
    fun setLogLevel(level: Int) {
    }

    /** Answers with a device id made from the app key and the package. */
    fun register(context: Context, callback: CommonCallback) {
        if (silent) return
        val failure = failureCode
        Handler(Looper.getMainLooper()).post {
            if (failure == null) {
                callback.onSuccess(UUID.nameUUIDFromBytes("$appKey/${context.packageName}".toByteArray()).toString())
            } else {
                callback.onFailed(failure, "register failed")
            }
        }
    }

    /**
     * failureCode and silent have no SDK counterpart; being static, they persist across tests
     * until reset.
     */
    companion object {
        /** Set only by a test's own call: register then fails with this code. */
        var failureCode: String? = null

        /** Set only by a test's own call: register then never answers. */
        var silent = false
    }
}

/** Turns the stand-in's notification-opened broadcast into onNotificationOpened. */
abstract class MessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_NOTIFICATION_OPENED) {
            onNotificationOpened(context, intent.getStringExtra("title"), intent.getStringExtra("summary"), intent.getStringExtra("extraMap"))
        }
    }

    protected abstract fun onNotificationOpened(context: Context, title: String?, summary: String?, extraMap: String?)

    companion object {
        const val ACTION_NOTIFICATION_OPENED = "com.alibaba.sdk.android.push.NOTIFICATION_OPENED"
    }
}
