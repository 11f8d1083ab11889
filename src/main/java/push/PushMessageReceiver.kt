/*
 * Persists each opened notification before Dart is involved, so the payload outlives the
 * broadcast.
 */
package push

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.image.PushTask
import com.alibaba.sdk.android.push.MessageReceiver
import org.json.JSONObject

/**
 * Keeps an opened push under pending_payload for Dart, then hands it on with PushTask on the main
 * looper.
 */
class PushMessageReceiver : MessageReceiver() {
    override fun onNotificationOpened(context: Context, title: String?, summary: String?, extraMap: String?) {
        // A null title, summary or extraMap is left out of the JSON, since JSONObject.put with
        // null removes the key.
        val payload = JSONObject().put("title", title).put("summary", summary).put("extraMap", extraMap)
        context.applicationContext.getSharedPreferences("alice_aliyun_push_open", Context.MODE_PRIVATE)
            .edit().putString("pending_payload", payload.toString()).commit()
        // Posting runs PushTask on the main thread after this callback has returned.
        Handler(Looper.getMainLooper()).post(PushTask(context, 0))
    }
}
