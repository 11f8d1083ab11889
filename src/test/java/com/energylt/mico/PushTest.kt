/*
 * Plays Dart through the messenger's other end, dart, and checks the answers of the app's two push
 * channels. miko/aliyun-push-config registers on initialize. miko/aliyun-push hands an opened
 * notification to a Dart handler, or keeps it for a single consumeInitialPushNotification.
 * CloudPushService's static failureCode and silent make register fail or never answer, so
 * resetPushService clears them after every test.
 */
package com.energylt.mico

import com.alibaba.sdk.android.push.CloudPushService
import com.energylt.mico.Launcher.Companion.call
import com.energylt.mico.Launcher.Companion.openPush
import com.energylt.mico.Launcher.Companion.send
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val activity = Launcher.start()
    private val dart = activity.flutterEngine.dartExecutor.dart
    private val keys = mapOf("appKey" to "key", "appSecret" to "secret")

    @After
    fun resetPushService() {
        CloudPushService.failureCode = null
        CloudPushService.silent = false
    }

    @Test
    fun initializeRegistersWithTheKeysOrRefusesABlankOne() {
        assertEquals("success {code=10000}", call(dart, "miko/aliyun-push-config", "initialize", keys))
        // A secret of one space counts as blank and is refused; PushInitConfig.Builder keeps no
        // secret, so this check cannot come from the push service.
        assertEquals("error invalid_push_config Android Push 配置不完整", call(dart, "miko/aliyun-push-config", "initialize", mapOf("appKey" to "key", "appSecret" to " ")))
        assertEquals("not implemented", call(dart, "miko/aliyun-push-config", "turnOff"))
    }

    @Test
    fun registerFailureIsAnsweredWithItsCode() {
        // A failed register is still answered with success, carrying the callback's error code and
        // message instead of a channel error.
        CloudPushService.failureCode = "30001"
        assertEquals("success {code=30001, errorMsg=register failed}", call(dart, "miko/aliyun-push-config", "initialize", keys))
    }

    @Test
    fun firstAnswerAloneGoesOutAndTheTimeoutAnswersASilentRegister() {
        val registered = send(dart, "miko/aliyun-push-config", "initialize", keys)
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(11))
        // registered gathers every answer the call gets, so a second, timeout answer would show
        // here; after 11 seconds it holds only the register's one.
        assertEquals(listOf("success {code=10000}"), registered.toList())
        CloudPushService.silent = true
        val silent = send(dart, "miko/aliyun-push-config", "initialize", keys)
        // Nothing at 9 seconds but an answer at 11 puts the timeout between the two; it answers
        // success with code 10002, not an error.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(9))
        assertEquals(emptyList<String>(), silent.toList())
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf("success {code=10002, errorMsg=Android Push 初始化超时}"), silent.toList())
    }

    @Test
    fun pushOpenedWhileDartListensReachesItOnce() {
        val got = mutableListOf<String>()
        MethodChannel(dart, "miko/aliyun-push").setMethodCallHandler { call, result ->
            got.add("${call.method} ${call.arguments}")
            result.success(null)
        }
        openPush(activity, JSONObject().put("title", "Hi").put("summary", "Body"))
        assertEquals(listOf("onPushOpened {title=Hi, summary=Body}"), got)
        // Once delivered to the listening handler, the notification is not kept, so consume finds
        // nothing.
        assertEquals("success null", call(dart, "miko/aliyun-push", "consumeInitialPushNotification"))
    }

    @Test
    fun pushOpenedWithoutDartIsHandedOutOnceLater() {
        // With no Dart handler the messenger replies null, which MethodChannel reports as
        // notImplemented; the notification is then expected to be kept and given out once, with
        // extraMap still raw JSON.
        openPush(activity, JSONObject().put("title", "Hi").put("summary", "Body").put("extraMap", "{\"id\":7}"))
        assertEquals("success {title=Hi, summary=Body, extraMap={\"id\":7}}", call(dart, "miko/aliyun-push", "consumeInitialPushNotification"))
        assertEquals("success null", call(dart, "miko/aliyun-push", "consumeInitialPushNotification"))
        assertEquals("not implemented", call(dart, "miko/aliyun-push", "clear"))
    }

    @Test
    fun malformedStoredPayloadIsAnErrorAndIsDropped() {
        activity.getSharedPreferences("alice_aliyun_push_open", 0).edit().putString("pending_payload", "{title").commit()
        // Only the code is compared, since a throwing handler is answered with code error and the
        // exception's own message; the second consume shows the bad payload was dropped.
        assertEquals("error", call(dart, "miko/aliyun-push", "consumeInitialPushNotification").split(" ")[1])
        assertEquals("success null", call(dart, "miko/aliyun-push", "consumeInitialPushNotification"))
    }
}
