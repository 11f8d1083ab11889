/*
 * Runs one of three background jobs chosen by kind. Case 0 re-delivers a stored push-open payload
 * to Dart over the shared push channel and hands the preferences and raw JSON to a
 * MethodResultHandler for the reply; this task never removes the key itself. Case 1 queues a
 * kind-2 task on a fresh single-thread executor, and the default case writes the start-up profile
 * through ProfileInstaller.
 */
package app.image;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.profileinstaller.ProfileInstaller;

import callbacks.MethodResultHandler;

import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

import push.PushChannelHolder;

/**
 * Behaviour depends on kind: 0 forwards a stored push-open payload over the push channel, 1 runs a
 * kind-2 task on a new executor, and any other value writes the app's start-up profile.
 */
public final class PushTask implements Runnable {
    public final int kind;
    public final Context context;

    public PushTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            switch (kind) {
                case 0:
                    MethodChannel pushChannel = PushChannelHolder.channel;
                    // While PushChannelHolder.channel is unset nothing is sent, and the payload
                    // stays stored for ConsumeInitialPushHandler or a later run.
                    if (pushChannel != null) {
                        Context context = this.context;
                        // Case 0 needs a non-null context; a null one fails here with a
                        // NullPointerException.
                        Intrinsics.checkNotNull(context);
                        SharedPreferences pushOpenPrefs = context.getApplicationContext().getSharedPreferences("alice_aliyun_push_open", Context.MODE_PRIVATE);
                        String payloadJson = pushOpenPrefs.getString("pending_payload", null);
                        if (payloadJson != null) {
                            JSONObject payload = new JSONObject(payloadJson);
                            Map<String, String> arguments = new LinkedHashMap<>(8);
                            // Same field filter as ConsumeInitialPushHandler: absent or JSON-null
                            // keys are skipped.
                            for (String key : Arrays.asList("title", "summary", "extraMap")) {
                                if (!payload.isNull(key)) {
                                    arguments.put(key, payload.getString(key));
                                }
                            }
                            pushChannel.invokeMethod("onPushOpened", arguments, new MethodResultHandler(pushOpenPrefs, payloadJson));
                        }
                    }
                    return;
                case 1:
                    // Core size 0, maximum 1 and zero keep-alive, so the lone worker thread exits
                    // as soon as the queue is empty.
                    new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>()).execute(new PushTask(this.context, 2));
                    return;
                default:
                    ProfileInstaller.writeProfile(this.context);
                    return;
            }
        } catch (JSONException exception) {
            // A malformed stored payload leaves run as the original JSONException, thrown
            // unchecked and not wrapped.
            throw rethrowUnchecked(exception);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
