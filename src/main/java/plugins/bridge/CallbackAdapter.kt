/*
 * Serves as one callback object for many interfaces, where kind picks the behaviour of methods
 * shared between paths and target holds the object each path casts to. It answers Flutter method
 * calls that start the push service, handles Flutter message-channel replies, reports location
 * failures and location-settings results, forwards values to player listeners, and collects or
 * dispatches cue groups. Every path casts target or its argument to a fixed type, so kind and
 * target must be built to match the path that will be called.
 */
package plugins.bridge

import android.util.Log
import app.image.AliyunPushPlugin
import callbacks.SelectorCallback
import com.alibaba.sdk.android.push.noonesdk.PushInitConfig
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.common.collect.ImmutableList
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject
import push.PushReplyRunnable
import tasks.SelectorRunnable

/**
 * Kinds handled explicitly are 6, 9 to 14, 17 to 19, 22 and 24; any other kind takes the else
 * branch of whichever method is called.
 */
class CallbackAdapter(
    @JvmField val kind: Int,
    @JvmField val target: Any?
) : y0.h_2, OnFailureListener, OnCompleteListener<LocationSettingsResponse>, MethodChannel.MethodCallHandler, W.g_2, W.l_2, X.v_2, BasicMessageChannel.Reply, t0.o_2 {

    // The extra arguments of these overloads are not kept; only the target and the kind are.
    constructor(owner: b0.a_2?, target: Any?, kind: Int) : this(kind, target)

    /**
     * Always uses kind 20, which in invoke falls through to the else branch and only casts the
     * receiver.
     */
    constructor(owner: b0.a_2?, target: Any?, value: Long) : this(20, target)

    /**
     * Uses kind 19 with data as the target, so invoke copies data.a_4 into the listener's w.
     */
    constructor(
        owner: b0.a_2?,
        info: q0.t_2?,
        data: n0.g_2?,
        error: IOException?,
        canceled: Boolean
    ) : this(19, data)

    override fun b(time: Long): Long {
        val stream = target as y0.s_2
        // Scales time by stream.e and divides by 1000000 before passing the result, with bounds 0
        // and j - 1, to W.J_2.k; time 2000000 with e 44100 gives 88200.
        return W.J_2.k((time * stream.e) / 1000000L, 0L, stream.j - 1)
    }

    override fun onFailure(it: Exception) {
        val errorCallback = target as M1.f_2
        Log.e("Geolocator", "Error trying to get last the last known GPS location")
        // The exception itself is only used to trigger this path; the callback receives a fixed
        // errorWhileAcquiringPosition code.
        errorCallback.b(N1.b_2.errorWhileAcquiringPosition)
    }

    override fun reply(reply: Any?) {
        when (kind) {
            24 -> {
                // For kind 24 the target is another adapter, and the key-event callback sits in
                // that adapter's target.
                val outerAdapter = target as CallbackAdapter
                var handled = false
                // A null reply or a reply whose JSON cannot be read leaves handled false, so the
                // key event is reported as not handled.
                if (reply != null) {
                    try {
                        handled = (reply as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e(
                            "KeyEventChannel", "Unable to unpack JSON message: " + e
                        )
                    }
                }
                val keyEventCallback = outerAdapter.target as T.m_2
                keyEventCallback.c(handled)
            }

            else -> {
                // Every other kind treats target as x3.h_2, whose a is the identifier written to
                // the log.
                val identifier = (target as x3.h_2).a

                if (reply is List<*>) {
                    // A list longer than one item is read as error code, message and details; a
                    // list with one item or none is not logged.
                    if (reply.size > 1) {
                        val errorCode = reply.get(0) as String
                        val errorMessage = reply.get(1) as String
                        val errorDetails = reply.get(2) as String?

                        Result.failure<Unit>(x3.a_2(errorCode, errorMessage, errorDetails))
                        Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: $identifier"
                        )
                    }
                } else { // No reply: the channel could not be reached
                    Result.failure<Unit>(x3.a_2(
                        "channel-error",
                        ("Unable to establish connection on channel: " + "'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'" + "."),
                        ""
                    ))
                    Log.e(
                        "PigeonProxyApiRegistrar",
                        "Failed to remove Dart strong reference with identifier: $identifier"
                    )
                }

            }
        }

    }

    override fun accept(it: Any?) {
        when (kind) {
            6 -> {
                val extractor = target as V0.h_2
                val cueGroup = it as V0.a_2
                val startTime = cueGroup.b
                val cues = cueGroup.a
                val encoded = O1.h_2.p(cueGroup.c, cues)
                val entry = V0.g_2(startTime, encoded)
                extractor.c.add(entry)
                val limit = extractor.j
                // The entry is always stored in extractor.c but passed to extractor.f only when
                // limit equals -9223372036854775807L or the group's d has reached limit.
                if (limit == -9223372036854775807L || cueGroup.d >= limit) {
                    extractor.f(entry)
                }
            }

            else -> {
                // For every other kind, incoming cue groups are just collected into the target
                // builder.
                val builder = target as ImmutableList.Builder<V0.a_2>
                builder.add(it as V0.a_2)
            }
        }
    }

    override fun a(
        time: Long, data: W.u_2?
    ) {
        // Kind 22 routes to y0.b_2.f and every other kind to y0.b_2.g; both receive the target's
        // c.
        when (kind) {
            22 -> {

                y0.b_2.f(
                    time,
                    data,
                    (target as f1.B_2).c
                )
            }

            else -> {

                y0.b_2.g(
                    time,
                    data,
                    (target as f1.B_2).c
                )
            }
        }
    }

    override fun c(rendererIndex: Int, group: T.U_2, support: IntArray): ImmutableList<t0.i_2> {
        val parameters = target as t0.l_2
        val builder = ImmutableList.builder<t0.i_2>()
        // Builds one entry per index from 0 to group.a_4 - 1, so support must hold at least that
        // many values; with a_4 of 3, support[0] through support[2] are used.
        for (index in 0 until group.a_4) {
            builder.add(t0.i_2(rendererIndex, group, index, parameters, support[index]))
        }
        return builder.build()
    }

    override fun onMethodCall(
        call: MethodCall,
        reply: MethodChannel.Result
    ) {
        val plugin = target as AliyunPushPlugin
        val mainHandler = plugin.mainHandler
        val applicationContext = plugin.application
        when (call.method) {
            "initialize" -> {
                val key: String? = call.argument("appKey")
                // Null or whitespace-only arguments become empty strings, and these are rejected
                // below with invalid_push_config before any timer or SDK call starts.
                val normalizedKey = key?.trim().orEmpty()
                val secret: String? = call.argument("appSecret")
                val normalizedSecret = secret?.trim().orEmpty()

                if (normalizedKey.isEmpty() || normalizedSecret.isEmpty()) {
                    reply.error(
                        "invalid_push_config",
                        "Android Push 配置不完整",
                        null
                    )
                    return
                }

                // The same AtomicBoolean and timeout runnable are handed to all three objects that
                // can answer reply: the delayed SelectorRunnable, the registration
                // SelectorCallback and the PushReplyRunnable posted on failure.
                val initialized = AtomicBoolean(false)
                val timeoutRunnable = SelectorRunnable(7, initialized, reply)
                // Posted before init so that the timeout, 10000 ms later on mainHandler, also
                // covers a registration that never calls back.
                mainHandler.postDelayed(timeoutRunnable, 10_000)

                try {
                    PushServiceFactory.init(
                        PushInitConfig.Builder().application(applicationContext).appKey(normalizedKey)
                            .appSecret(normalizedSecret).build()
                    )
                    val pushService = PushServiceFactory.getCloudPushService()
                    pushService.setLogLevel(-1)
                    pushService.register(
                        applicationContext, SelectorCallback(
                            plugin,
                            reply,
                            initialized,
                            timeoutRunnable,
                            4
                        )
                    )
                } catch (e: Exception) {
                    // A thrown init or register failure becomes a map with code "10002" and the
                    // exception's localized message, falling back to a fixed text when that
                    // message is null.
                    val payload = mapOf(
                        Pair("code", "10002"),
                        Pair("errorMsg", e.localizedMessage ?: "Android Push 初始化失败")
                    )
                    // The failure answer goes through mainHandler rather than calling reply
                    // directly.
                    mainHandler.post(PushReplyRunnable(initialized, plugin, timeoutRunnable, reply, payload, 0))
                }

            }

            else -> reply.notImplemented()
        }
    }

    override fun invoke(
        reaction: Any?
    ) {
        // Kinds 9 to 14 call a method on a T.L_2 listener with a value taken from target, while
        // kinds 17 to 19 write into fields of a b0.k_2 listener.
        when (kind) {
            9 -> {
                val metadata = target as T.D_2
                val listener = reaction as T.L_2
                listener.w(metadata)
            }

            10 -> {
                val tracks = target as T.d_2
                val listener = reaction as T.L_2
                listener.d(tracks)
            }

            11 -> {
                val format = target as V.c_2
                val listener = reaction as T.L_2
                listener.x(format)
            }

            12 -> {
                val event = target as a0.A
                val player = event.a
                // Kind 12 reads the metadata from R of the event's player, not from the event
                // itself.
                val metadata = player.R
                val listener = reaction as T.L_2
                listener.w(metadata)
            }

            13 -> {
                val error = target as T.F_2
                val listener = reaction as T.L_2
                listener.B(error)
            }

            14 -> {
                val cues = target as List<*>
                val listener = reaction as T.L_2
                listener.p(cues)
            }

            17 -> {
                val playerView = target as T.I_2
                val listener = reaction as b0.k_2
                listener.o = playerView
            }

            18 -> {
                val counters = target as a0.c_2
                val listener = reaction as b0.k_2
                // These fields accumulate across calls instead of being replaced.
                listener.y += counters.g
                listener.z += counters.e
            }

            19 -> {
                val loadData = target as n0.g_2
                val listener = reaction as b0.k_2
                listener.w = loadData.a_4
            }

            else -> {
                // Nothing to update; the cast only checks the receiver.
                reaction as b0.k_2
            }
        }
    }

    override fun onComplete(task: Task<LocationSettingsResponse>) {
        val result = target as J1.b_2
        // A failed task and a null response both report locationServicesDisabled.
        if (!task.isSuccessful) {
            val errorCode = N1.b_2.locationServicesDisabled
            result.a.error(errorCode.toString(), errorCode.toDescription(), null)
            return
        }

        val response: LocationSettingsResponse? =
            task.result

        if (response == null) {
            val errorCode = N1.b_2.locationServicesDisabled
            result.a.error(errorCode.toString(), errorCode.toDescription(), null)
            return
        }

        // Succeeds with true when either GPS or network location is usable, and with false when
        // the states object is null.
        val states = response.locationSettingsStates

        // True when either flag is set. Null states give false.
        result.a.success((states != null && states.isGpsUsable) || (states != null && states.isNetworkLocationUsable))
    }

}
