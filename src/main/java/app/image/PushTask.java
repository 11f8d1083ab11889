package app.image;

import A3.t_2;

import android.content.Context;
import android.content.SharedPreferences;

import callbacks.MethodResultHandler;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import l3.p;

import org.json.JSONException;
import org.json.JSONObject;

import push.PushChannelHolder;

/**
 * Behaviour depends on kind: 0 forwards a stored push-open payload over the push channel, 1 runs a
 * kind-2 task on a new executor, and any other value calls k1.e.t with fresh options.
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
                    p pushChannel = PushChannelHolder.channel;
                    // Nothing is sent while no channel is held; the stored payload then stays in
                    // place.
                    if (pushChannel != null) {
                        Context context = this.context;
                        L3.i_2.b(context);
                        SharedPreferences pushOpenPrefs = context.getApplicationContext().getSharedPreferences("alice_aliyun_push_open", 0);
                        // The payload is not removed here; the prefs and JSON go to the result
                        // handler together.
                        String payloadJson = pushOpenPrefs.getString("pending_payload", null);
                        if (payloadJson != null) {
                            JSONObject payload = new JSONObject(payloadJson);
                            B3.c_2 arguments = new B3.c_2(8);
                            // Only these three keys are copied, each as a string; keys that are
                            // absent or JSON null are skipped, so the map can be empty.
                            for (String key : (List<String>) A3.j_2.b0(new String[]{"title", "summary", "extraMap"})) {
                                if (!payload.isNull(key)) {
                                    arguments.put(key, payload.getString(key));
                                }
                            }
                            pushChannel.a("onPushOpened", t_2.L(arguments), new MethodResultHandler(pushOpenPrefs, payloadJson));
                        }
                    }
                    return;
                case 1:
                    // Core size 0 with zero keep-alive lets the one worker thread end once its
                    // task is done, so the unreferenced executor keeps no thread alive.
                    new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new PushTask(this.context, 2));
                    return;
                default:
                    k1.c_2 options = new k1.c_2(0);
                    k1.e.t(this.context, options, k1.e.a, false);
                    return;
            }
        } catch (JSONException exception) {
            // A malformed stored payload surfaces as this JSONException, thrown out of run
            // unchanged.
            throw rethrowUnchecked(exception);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked after erasure, so the original exception is thrown as is and
        // the return is never reached.
        throw (T) thrown;
    }
}
