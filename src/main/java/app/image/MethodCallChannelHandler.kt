/*
 * Answers Flutter method-channel calls for one of two groups, chosen by kind: notification
 * permission queries, or saving images. Image requests are validated first, and any bad input gets
 * an error reply straight away. A valid request is wrapped in a PendingMediaSave and offered to
 * the activity's handlePendingSave. If the activity does not take it, the work starts on a new
 * thread: DispatchRunnable for URLs and SaveImageTask for PNG bytes.
 */
package app.image

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import com.energylt.mico.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.URL
import java.util.Locale

/**
 * kind 0 selects the notification group; every other value selects image saving.
 */
class MethodCallChannelHandler(private val activity: MainActivity, private val kind: Int) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            KIND_NOTIFICATION_PERMISSION -> when (call.method) {
                "notificationPermissionStatus" -> {
                    val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // If notifications are enabled the status is authorized. Below API 33,
                    // disabled notifications always report denied. On API 33 and above, the
                    // POST_NOTIFICATIONS permission, a stored flag and the rationale check decide.
                    val status = when {
                        nm.areNotificationsEnabled() -> "authorized"
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                            // The flag is read from the SharedPreferences file used by Flutter's
                            // shared_preferences plugin, whose keys carry the "flutter." prefix.
                            val prefs = activity.getSharedPreferences(
                                "FlutterSharedPreferences",
                                Context.MODE_PRIVATE,
                            )
                            val asked = prefs.getBoolean("flutter.notification_permission_asked", false)
                            val granted = activity.checkSelfPermission(
                                Manifest.permission.POST_NOTIFICATIONS,
                            ) == PackageManager.PERMISSION_GRANTED
                            // When the permission is not granted, the status is denied if the flag
                            // is set or a rationale should be shown. Otherwise it is
                            // notDetermined.
                            when {
                                granted -> "authorized"
                                asked ||
                                    activity.shouldShowRequestPermissionRationale(
                                        Manifest.permission.POST_NOTIFICATIONS,
                                    ) -> "denied"

                                else -> "notDetermined"
                            }
                        }
                        else -> "denied"
                    }
                    result.success(status)
                }

                "openNotificationSettings" -> {
                    // Opens this app's notification settings page. The reply of true comes as soon
                    // as the activity is started, not after the user returns.
                    activity.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        },
                    )
                    result.success(true)
                }

                else -> result.notImplemented()
            }

            else -> when (call.method) {
                "saveNetworkImage", "saveAiGeneratedImage" -> {
                    // A missing url becomes an empty string, which fails URL parsing and ends in
                    // invalid_url.
                    val rawUrl = call.argument<String>("url")?.trim().orEmpty()
                    // Only http and https URLs are accepted
                    val isSupportedUrl = try {
                        // The URL constructor throws on malformed input or an unknown protocol;
                        // that exception counts as unsupported.
                        setOf("http", "https").contains(URL(rawUrl).protocol.lowercase(Locale.ROOT))
                    } catch (e: Exception) {
                        false
                    }
                    if (!isSupportedUrl) {
                        result.error("invalid_url", "图片地址无效", null)
                        return
                    }
                    val aiGenerated = call.method == "saveAiGeneratedImage"
                    // A URL save carries the URL with no bytes and no file name.
                    val pending = PendingMediaSave(rawUrl, null, null, aiGenerated, result, 6)

                    // When the activity accepts the pending save, this call returns at once; the
                    // result object went to the activity inside pending.
                    if (activity.handlePendingSave(pending)) {
                        return
                    }

                    Thread(DispatchRunnable(rawUrl, activity, aiGenerated, result)).start()
                }

                "savePngImage", "saveAiGeneratedPngImage" -> {
                    val imageBytes = call.argument<ByteArray>("bytes")
                    // The limit is 10 * 1024 * 1024 = 10,485,760 bytes; an empty or missing array
                    // also fails.
                    if (imageBytes == null || imageBytes.isEmpty() || imageBytes.size > MAX_IMAGE_BYTES) {
                        result.error("invalid_image", "PNG 图片无效", null)
                        return
                    }
                    // The first 8 bytes must match the PNG signature
                    val isPng = imageBytes.size >= 8 &&
                        (0..7).all { imageBytes[it] == MainActivity.pngSignature[it] }
                    if (!isPng) {
                        result.error("invalid_image", "PNG 图片无效", null)
                        return
                    }
                    val rawFileName = call.argument<String>("fileName")?.trim().orEmpty()
                    if (rawFileName.isEmpty()) {
                        result.error("invalid_file_name", "图片文件名无效", null)
                        return
                    }
                    // Keeps only the part after the last slash or backslash, so "a/b\\cat" becomes
                    // "cat", and then "cat.png". A name such as "x.PNG" keeps its suffix.
                    var fileName = rawFileName.substringAfterLast('/').substringAfterLast('\\')
                    if (!fileName.endsWith(".png", ignoreCase = true)) {
                        fileName = fileName + ".png"
                    }
                    val aiGenerated = call.method == "saveAiGeneratedPngImage"
                    val pending = PendingMediaSave(
                        null,
                        imageBytes,
                        fileName,
                        aiGenerated,
                        result,
                        1,
                    )
                    if (activity.handlePendingSave(pending)) {
                        return
                    }

                    // The PNG is written by SaveImageTask on a new thread, off the thread that
                    // delivered the call.
                    Thread(
                        SaveImageTask(
                            activity,
                            aiGenerated,
                            fileName,
                            imageBytes,
                            result,
                        ),
                    ).start()
                }

                else -> result.notImplemented()
            }
        }
    }

    companion object {
        private const val KIND_NOTIFICATION_PERMISSION = 0
        private const val MAX_IMAGE_BYTES = 10 * 1024 * 1024
    }
}
