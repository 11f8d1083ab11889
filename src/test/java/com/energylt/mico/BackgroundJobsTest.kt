/*
 * Checks three pieces that start MainActivity's side jobs: the start-up profile write, a
 * DispatchRunnable that attaches a metrics session to a player, and the bridge that sends WebView
 * history updates to Dart. Every test gets its activity from Launcher.start.
 */
package com.energylt.mico

import android.os.Looper
import android.webkit.WebView
import app.image.DispatchRunnable
import metrics.MetricsSession
import metrics.SessionHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import player.PlayerHolder
import webview.InstanceManager
import webview.WebViewClientHost

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val activity = Launcher.start()

    @Test
    fun startRunsTheProfileInstallerInTheBackground() {
        val installs = { ShadowLog.getLogsForTag("ProfileInstaller").map { it.msg } }
        // PushTask writes on its own executor, so the test polls the log for up to ten seconds
        // instead of idling the looper.
        val deadline = System.currentTimeMillis() + 10_000
        while (installs().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(listOf("Installing profile for com.energylt.mico"), installs())
    }

    @Test
    fun metricsSessionIsAddedAndItsIdSetOnlyOnce() {
        val player = PlayerHolder()
        val sessions = SessionHolder()
        // The first run adds one MetricsSession listener and copies its session's id into the
        // holder.
        DispatchRunnable(activity, true, player, sessions).run()
        val session = player.analytics.listeners.single() as MetricsSession
        assertEquals(session.playbackSession.sessionId, sessions.idHolder.logSessionId)
        // A second run with the same holders throws IllegalStateException and leaves the listener
        // count at one.
        assertThrows(IllegalStateException::class.java) { DispatchRunnable(activity, false, player, sessions).run() }
        assertEquals(1, player.analytics.listeners.size)
    }

    @Test
    fun historyUpdatesReachDartWhileTheClientIsKnownAndErrorsAreLogged() {
        val messenger = activity.flutterEngine.dartExecutor
        val sent = mutableListOf<Any?>()
        var answer: List<Any?> = listOf()
        // Takes Dart's place: it records each message and replies with whatever answer holds at
        // that moment.
        messenger.dart.setMessageHandler("dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory") { message, reply ->
            sent.add(message)
            reply.reply(answer)
        }
        val instances = InstanceManager()
        val client = WebViewClientHost(WebViewClientHost.Api(WebViewClientHost.Registrar(messenger, instances)))
        val view = WebView(activity)
        fun update(url: String) {
            client.doUpdateVisitedHistory(view, url, true)
            // Idling runs the posted DispatchRunnable and the reply before the next step.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Sent before the client is in the instance manager, so nothing reaches Dart and a
        // missing-instance-error is logged.
        update("https://a.test/")
        instances.add(client)
        update("https://b.test/")
        // From here Dart answers with an error list, which ends up logged in ErrorLogger's code:
        // message details form.
        answer = listOf("bad-url", "rejected", "b")
        update("https://c.test/")
        // Only b and c were sent; the empty-list answer to b counted as success and logged
        // nothing.
        assertEquals(listOf(listOf(client, view, "https://b.test/", true), listOf(client, view, "https://c.test/", true)), sent)
        val logged = ShadowLog.getLogsForTag("ErrorLogger").map { it.msg }
        assertEquals(2, logged.size)
        assertTrue(logged[0].startsWith("missing-instance-error: "))
        assertEquals("bad-url: rejected b", logged[1])
    }
}
