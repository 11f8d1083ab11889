package app.image;

import A3.t_2;

import android.content.Context;
import android.content.SharedPreferences;

import callbacks.MethodResultHandler;

import java.util.List;

import l3.m_2;
import l3.n_2;
import l3.o_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers consumeInitialPushNotification with the stored push-open arguments, or null when none
 * are stored; every other method name goes to result.b().
 */
public final class ConsumeInitialPushHandler implements n_2 {
    public final Context context;

    public ConsumeInitialPushHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(m_2 call, o_2 result) throws JSONException {
        L3.i_2.e("call", call);
        if (L3.i_2.a(call.a, "consumeInitialPushNotification")) {
            SharedPreferences pushOpenPrefs = this.context.getApplicationContext().getSharedPreferences("alice_aliyun_push_open", 0);
            String payloadJson = pushOpenPrefs.getString("pending_payload", null);
            B3.c_2 arguments = null;
            if (payloadJson != null) {
                // The entry is removed with a synchronous commit before parsing, so a payload is
                // handed out at most once, even when its JSON then fails to parse.
                pushOpenPrefs.edit().remove("pending_payload").commit();
                JSONObject payload = new JSONObject(payloadJson);
                B3.c_2 arguments2 = new B3.c_2(8);
                // Same three keys as PushTask; absent or JSON-null keys are left out.
                for (String key : (List<String>) A3.j_2.b0(new String[]{"title", "summary", "extraMap"})) {
                    if (!payload.isNull(key)) {
                        arguments2.put(key, payload.getString(key));
                    }
                }
                arguments = t_2.L(arguments2);
            }
            ((MethodResultHandler) result).a(arguments);
            return;
        }
        ((MethodResultHandler) result).b();
    }
}
