/*
 * Lets Dart take the pending push-open payload once. The payload is read from private shared
 * preferences, removed, and returned as a map of its text fields, so a second call gets null.
 */
package app.image;

import android.content.Context;
import android.content.SharedPreferences;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers consumeInitialPushNotification with the stored push-open arguments, or null when none
 * are stored; every other method name goes to result.notImplemented().
 */
public final class ConsumeInitialPushHandler implements MethodChannel.MethodCallHandler {
    public final Context context;

    public ConsumeInitialPushHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) throws JSONException {
        Intrinsics.checkNotNullParameter(call, "call");
        if (Intrinsics.areEqual(call.method, "consumeInitialPushNotification")) {
            // Same preferences file and key that PushTask case 0 reads, and the payload is parsed
            // the same way in both places.
            SharedPreferences pushOpenPrefs = this.context.getApplicationContext().getSharedPreferences("alice_aliyun_push_open", Context.MODE_PRIVATE);
            String payloadJson = pushOpenPrefs.getString("pending_payload", null);
            Map<String, String> arguments = null;
            if (payloadJson != null) {
                // The key is removed with a synchronous commit before parsing. A payload that
                // fails to parse is therefore still gone, and its JSONException propagates out of
                // onMethodCall.
                pushOpenPrefs.edit().remove("pending_payload").commit();
                JSONObject payload = new JSONObject(payloadJson);
                arguments = new LinkedHashMap<>(8);
                // Only these three keys are copied, in this order. An absent or JSON-null key is
                // left out, and other values go through getString; for example
                // {"title":"Hi","extraMap":null} gives {title=Hi}.
                for (String key : Arrays.asList("title", "summary", "extraMap")) {
                    if (!payload.isNull(key)) {
                        arguments.put(key, payload.getString(key));
                    }
                }
            }
            // null means nothing was stored, which differs from an empty map for a stored payload
            // that had none of the keys.
            result.success(arguments);
            return;
        }
        result.notImplemented();
    }
}
