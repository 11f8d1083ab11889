/*
 * Runs MainActivity under Robolectric and plays the Dart side, both as a script runner and as
 * helpers for the other tests. run reads the calls file, sends each line to the app, and prints
 * the answers, the gallery rows and the activities started. The helpers share one flow. start
 * registers the gallery provider before the activity, send collects a call's answers in an Answers
 * list, await polls that list while advancing the main looper, and call joins send and await.
 */
package com.energylt.mico

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import com.alibaba.sdk.android.push.MessageReceiver
import gallery.MediaStoreProvider
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import java.util.Collections
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs MainActivity under Robolectric and plays the Dart side from the calls file that
 * -Dcalls names, one line each:
 *   <channel> <method> [json arguments]   calls the app, waits for the answer and prints it
 *   listen <channel>                      from then on Dart answers the app's calls there with success
 *   push-opened {json}                    the push SDK stand-in's notification-opened event
 * A string value "@path" stands for that file's bytes. At the end it prints the gallery rows and
 * the activities that the app started.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        // Without -Dcalls the test returns at once and passes, so a normal test run skips the
        // script.
        val calls = File(System.getProperty("calls") ?: return)
        val activity = start()
        val dart = activity.flutterEngine.dartExecutor.dart
        for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            // limit 3 keeps the JSON arguments whole even when they contain spaces.
            val words = line.split(" ", limit = 3)
            // The first word picks the action. Any other word is a channel name, and a line
            // without JSON sends null arguments.
            when (words[0]) {
                "listen" -> MethodChannel(dart, words[1]).setMethodCallHandler { call, result ->
                    println("Dart got ${words[1]} ${call.method} ${call.arguments}")
                    // Answering success lets the app's call complete normally.
                    result.success(null)
                }
                "push-opened" -> openPush(activity, JSONObject(line.substringAfter(' ')))
                else -> println("$line\n  -> " + call(dart, words[0], words[1], words.getOrNull(2)?.let { arguments(JSONObject(it)) }))
            }
        }
        gallery(activity).forEach { println("gallery: $it") }
        // nextStartedActivity yields each started intent once and then null, which ends the
        // sequence.
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("started: $it ${it.extras}") }
    }

    companion object {
        /** Registers the gallery stand-in and starts MainActivity. */
        fun start(): MainActivity {
            // Registered first, so the activity and every later query reach the same provider.
            Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
            return Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }

        /** The gallery's rows: name, MIME type, relative path, pending flag and size. */
        fun gallery(context: Context) = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            // Columns 1 to 5 are read by position, so the provider's column order must match this
            // line.
            generateSequence { if (it.moveToNext()) "${it.getString(1)} ${it.getString(2)} ${it.getString(3)} pending=${it.getInt(4)} size=${it.getLong(5)}" else null }.toList()
        }

        /** The push SDK stand-in's notification-opened event, handed to the app's receiver. */
        fun openPush(context: Context, event: JSONObject) {
            val intent = Intent(MessageReceiver.ACTION_NOTIFICATION_OPENED).setPackage(context.packageName)
            // Each value is read with getString, so a number arrives as its text.
            event.keys().forEach { intent.putExtra(it, event.getString(it)) }
            context.sendBroadcast(intent)
            // Idling runs the broadcast and whatever the receiver posts to the main looper.
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Calls the app's channel as Dart does; the answers come into the list. */
        fun send(dart: BinaryMessenger, channel: String, method: String, arguments: Any? = null) =
            Answers().also { MethodChannel(dart, channel).invokeMethod(method, arguments, it) }

        /** The first answer, once it has come; the main looper runs meanwhile. */
        fun await(answers: List<String>): String {
            // Thirty seconds leaves room for saves that run on their own threads.
            val deadline = System.currentTimeMillis() + 30_000
            while (answers.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(10)
                // Both are needed: sleeping gives other threads time, and idling runs answers
                // posted to the main looper.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            }
            // A timeout yields no answer, which fails any assert that expects a real answer.
            return answers.firstOrNull() ?: "no answer"
        }

        fun call(dart: BinaryMessenger, channel: String, method: String, arguments: Any? = null) =
            await(send(dart, channel, method, arguments))

        /**
         * A string of @ followed by a path becomes that file's bytes; every other value passes
         * through as it is.
         */
        private fun arguments(json: JSONObject) = json.keys().asSequence().associateWith { key ->
            json.get(key).let { if (it is String && it.startsWith("@")) File(it.substring(1)).readBytes() else it }
        }
    }
}

/** The answers that Dart has had to one call. */
class Answers : MethodChannel.Result, MutableList<String> by Collections.synchronizedList(mutableListOf()) {
    /**
     * Answers can be added from other threads while await reads, hence the synchronized list; each
     * answer is stored as text such as success null.
     */
    override fun success(result: Any?) {
        add("success $result")
    }

    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
        // Details are dropped, so the tests compare only the code and the message.
        add("error $errorCode $errorMessage")
    }

    override fun notImplemented() {
        add("not implemented")
    }
}
