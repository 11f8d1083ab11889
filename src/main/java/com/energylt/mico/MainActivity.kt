/*
 * Hosts the Flutter engine and connects the native side to Dart. Two channels share
 * MethodCallChannelHandler with different kinds, the push plugin is built on the engine's
 * messenger, and the push channel is both handled and published in PushChannelHolder. Below API
 * 29, image saves that need the storage permission wait in pendingSave. onRequestPermissionsResult
 * then either answers them with permission_denied or starts them on a new thread.
 */
package com.energylt.mico

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import app.image.AliyunPushPlugin
import app.image.ConsumeInitialPushHandler
import app.image.DispatchRunnable
import app.image.MethodCallChannelHandler
import app.image.PendingMediaSave
import app.image.PushTask
import app.image.SaveImageTask
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import push.PushChannelHolder

class MainActivity : FlutterActivity() {
    // The save kept while the storage permission is asked for.
    private var pendingSave: PendingMediaSave? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The start-up profile write; PushTask runs it on an executor of its own.
        PushTask(applicationContext, 1).run()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "miko/notification-permission").setMethodCallHandler(MethodCallChannelHandler(this, 0))
        MethodChannel(messenger, "miko/image-saver").setMethodCallHandler(MethodCallChannelHandler(this, 1))
        AliyunPushPlugin(application, messenger)
        val pushChannel = MethodChannel(messenger, "miko/aliyun-push")
        pushChannel.setMethodCallHandler(ConsumeInitialPushHandler(this))
        // Published after its handler is set, so whoever reads the holder gets a channel that
        // already has its handler.
        PushChannelHolder.channel = pushChannel
    }

    /**
     * Below API 29 without the storage permission, keeps the save, asks for the permission and
     * returns true; otherwise returns false and the caller saves at once.
     */
    fun handlePendingSave(pending: PendingMediaSave): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        // Only one save is held at a time; the answer to this request is what releases it.
        pendingSave = pending
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), STORAGE_REQUEST)
        return true
    }

    // The permission answer starts the kept save, or answers it with an error.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val pending = pendingSave
        // Other request codes, and answers with nothing held, are ignored. Clearing pendingSave
        // right after means a second answer cannot run the save twice.
        if (requestCode != STORAGE_REQUEST || pending == null) return
        pendingSave = null
        // An empty grantResults, as on a cancelled request, counts as a refusal.
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            pending.result.error("permission_denied", "没有存储权限", null)
            return
        }
        // The save runs off the main thread. A kept URL takes the download path; otherwise the
        // kept bytes are written under the kept file name.
        Thread(
            if (pending.imageUrl != null) {
                DispatchRunnable(pending.imageUrl, this, pending.aiGenerated, pending.result)
            } else {
                SaveImageTask(this, pending.aiGenerated, pending.fileName, pending.imageBytes, pending.result)
            },
        ).start()
    }

    companion object {
        /**
         * Tags the storage request so that its answer can be told apart from any other.
         */
        private const val STORAGE_REQUEST = 1

        /** The 8 bytes that begin every PNG file. */
        @JvmField
        val pngSignature = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    }
}
