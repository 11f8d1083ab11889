/*
 * Runs one of three background jobs from a single Runnable: saving a remote image into the shared
 * media store and answering a Flutter method result, creating a media-metrics playback session and
 * recording its id, or forwarding a WebView visited-history update over a Flutter message channel.
 * Each secondary constructor fixes the mode and packs its arguments into the flag and three
 * untyped slots. The matching branch of run() casts those slots back, so a constructor's slot
 * order and its branch's casts must change together. The image job does network and storage I/O
 * and posts its outcome back through runOnUiThread.
 */
package app.image

import android.content.Context
import android.media.metrics.MediaMetricsManager
import android.net.Uri
import android.os.Build
import android.webkit.WebView
import com.energylt.mico.MainActivity
import common.SessionHelper
import errors.ErrorLogger
import functions.ReplyWrapper
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel.Result as MethodResultHandler
import logging.Logger
import metrics.MetricsSession
import metrics.SessionHolder
import metrics.SessionIds
import player.PlayerHolder
import util.ListUtil
import webview.ReplyCallback
import webview.WebViewClientHost
import java.net.HttpURLConnection
import java.net.URL

// Runs one of three background tasks; [mode] selects which one and the meaning of the arguments.
class DispatchRunnable private constructor(val mode: Int, val flag: Boolean, val firstArg: Any?, val secondArg: Any?, val thirdArg: Any?) : Runnable {

    /**
     * Mode 1: the context goes to firstArg, the player holder to secondArg, the session holder to
     * thirdArg, and attachListener becomes the flag.
     */
    constructor(context: Context, attachListener: Boolean, playerHolder: PlayerHolder, sessionHolder: SessionHolder) :
        this(1, attachListener, context, playerHolder, sessionHolder)

    /**
     * Mode 0: the url goes to firstArg, the activity to secondArg and the result to thirdArg,
     * while isAiGenerated becomes the flag.
     */
    constructor(url: String, activity: MainActivity, isAiGenerated: Boolean, result: MethodResultHandler) :
        this(0, isAiGenerated, url, activity, result)

    /**
     * Mode 2: the url goes to firstArg even though it is the third parameter, followed by the
     * client and then the webView.
     */
    constructor(client: WebViewClientHost, webView: WebView, url: String, isReload: Boolean) :
        this(2, isReload, url, client, webView)

    override fun run() {
        // The primary constructor is private, so the secondary constructors can only produce modes
        // 0, 1 or 2, and mode 2 reaches the else branch.
        when (mode) {
            // Downloads an image into the shared "Pictures/Mico" collection.
            0 -> {
                val url = firstArg as String;
                val activity = secondArg as MainActivity;
                val isAiGenerated = flag;
                val result = thirdArg as MethodResultHandler;

                // These are declared outside the try so the catch can delete a half-made media
                // item and the finally can disconnect.
                var connection: HttpURLConnection? = null;
                var mediaUri: Uri? = null;
                try {
                    val openedConnection = URL(url).openConnection() as HttpURLConnection;
                    openedConnection.connectTimeout = 10_000;
                    openedConnection.readTimeout = 20_000;
                    openedConnection.requestMethod = "GET";
                    openedConnection.setRequestProperty("Accept", "image/*");
                    // The connection is stored before connect() so that the finally still
                    // disconnects it when connect() or any later step throws.
                    connection = openedConnection;
                    openedConnection.connect();
                    // A status such as 404 throws before any media item exists, so the catch has
                    // nothing to delete.
                    if (openedConnection.responseCode !in 200..299) {
                        throw IllegalStateException("HTTP ${openedConnection.responseCode}");
                    }

                    // A header like "image/PNG; charset=x" becomes "image/png". A missing header
                    // becomes an empty string and fails the image check.
                    val mimeType = openedConnection.contentType?.substringBefore(';')?.lowercase().orEmpty();
                    if (!mimeType.startsWith("image/")) {
                        throw IllegalStateException("response is not an image");
                    }
                    // An unknown length reads as -1 and passes, so the copy loop enforces the same
                    // 10 MiB limit (10 × 1024 × 1024 bytes).
                    if (openedConnection.contentLengthLong > 10_485_760L) {
                        throw IllegalStateException("image is too large");
                    }

                    // Any other image type, for example image/bmp, is named .jpg while MIME_TYPE
                    // keeps the real type.
                    val extension = when (mimeType) {
                        "image/png" -> "png";
                        "image/webp" -> "webp";
                        "image/gif" -> "gif";
                        "image/heic", "image/heif" -> "heic";
                        else -> "jpg";
                    };
                    val values = android.content.ContentValues().apply {
                        val prefix = if (isAiGenerated) "mico-agent-ai" else "mico-community-group";
                        // The name carries the millisecond time, e.g.
                        // "mico-community-group-<millis>.png".
                        put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "$prefix-${System.currentTimeMillis()}.$extension");
                        put(android.provider.MediaStore.Images.Media.MIME_TYPE, mimeType);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Mico");
                            // The item stays pending, which keeps it out of other apps' view until
                            // the flag is cleared after writing and tagging.
                            put(android.provider.MediaStore.Images.Media.IS_PENDING, 1);
                        }
                    };
                    mediaUri = activity.contentResolver.insert(
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values,
                    );
                    // insert can return null. Throwing here leaves mediaUri null, so the catch
                    // deletes nothing.
                    val createdUri = mediaUri ?: throw IllegalStateException("cannot create media item");
                    val output = activity.contentResolver.openOutputStream(createdUri)
                        ?: throw IllegalStateException("cannot open media item");
                    var bytesWritten = 0L;
                    output.use { destination ->
                        openedConnection.inputStream.use { source ->
                            val buffer = ByteArray(16 * 1024);
                            while (true) {
                                val read = source.read(buffer);
                                if (read < 0) break;
                                bytesWritten += read;
                                // The count is checked before each write, so exactly 10,485,760
                                // bytes are accepted, while one byte more throws and the catch
                                // deletes the partial item.
                                if (bytesWritten > 10_485_760L) {
                                    throw IllegalStateException("image is too large");
                                }
                                destination.write(buffer, 0, read);
                            }
                        }
                    }
                    // An empty body still created a media item, and throwing sends it to the
                    // delete in the catch.
                    if (bytesWritten == 0L) {
                        throw IllegalStateException("image is empty");
                    }

                    // Tags the image as AI-generated unless its XMP already declares it; GIF and
                    // HEIC, which ExifInterface cannot write, are saved untagged.
                    if (isAiGenerated && extension != "gif" && extension != "heic") {
                        val description = "AI-generated=true;generator=Mico;schema=1";
                        // The descriptor is opened read-write because saveAttributes rewrites the
                        // file in place. A null descriptor throws, which removes the saved image.
                        activity.contentResolver.openFileDescriptor(createdUri, "rw")?.use { descriptor ->
                            val exif = androidx.exifinterface.media.ExifInterface(descriptor.fileDescriptor);
                            val xmp = exif.getAttribute(androidx.exifinterface.media.ExifInterface.TAG_XMP).orEmpty();
                            if (!xmp.contains("digitalsourcetype/trainedAlgorithmicMedia") &&
                                !xmp.contains("digitalsourcetype/compositeWithTrainedAlgorithmicMedia")
                            ) {
                                exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_IMAGE_DESCRIPTION, description);
                                exif.setAttribute(androidx.exifinterface.media.ExifInterface.TAG_USER_COMMENT, description);
                                exif.saveAttributes();
                            }
                        } ?: throw IllegalStateException("cannot mark AI-generated image");
                    }
                    // The pending flag is cleared only after the bytes and any tags are written,
                    // so the image becomes visible already complete.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        activity.contentResolver.update(createdUri, android.content.ContentValues().apply {
                            put(android.provider.MediaStore.Images.Media.IS_PENDING, 0);
                        }, null, null);
                    }
                    // The outcome is posted to the UI thread because Flutter method results are
                    // answered on the platform thread.
                    activity.runOnUiThread(SuccessCallback(result, 1));
                } catch (throwable: Exception) {
                    // Any failure after insertion removes the item, so no partial or untagged
                    // image remains.
                    mediaUri?.let { activity.contentResolver.delete(it, null, null) };
                    activity.runOnUiThread(ErrorCallback(result, throwable, 1));
                } finally {
                    // This runs on both success and failure, and it is skipped when URL parsing or
                    // opening failed before the connection was stored.
                    connection?.disconnect();
                }
            }
            1 -> {
                val applicationContext = firstArg as Context;
                val attachListener = flag;
                val playerHolder = secondArg as PlayerHolder;
                val sessionHolder = thirdArg as SessionHolder;

                // getSystemService may return null, and in that case only a warning is logged.
                val metricsManager = applicationContext.getSystemService(Context.MEDIA_METRICS_SERVICE) as MediaMetricsManager?;
                val metricsSession = if (metricsManager == null) null else MetricsSession(applicationContext, metricsManager.createPlaybackSession());
                if (metricsSession == null) {
                    Logger.warn("ExoPlayerImpl", "MediaMetricsService unavailable.");
                } else {
                    if (attachListener) {
                        // The listener is added only when the flag is set, but the session id is
                        // recorded either way.
                        playerHolder.analytics.listeners.add(metricsSession);
                    }
                    val id = metricsSession.playbackSession.sessionId;
                    // Locking the holder keeps the empty-id check and the write together. A second
                    // run for the same holder finds an id already set and fails checkState.
                    synchronized(sessionHolder) {
                        val idHolder = sessionHolder.idHolder;
                        val current = idHolder.logSessionId;
                        SessionHelper.checkState(SessionIds.isNone(current));
                        idHolder.logSessionId = id;
                    }
                }
            }
            else -> {
                val client = secondArg as WebViewClientHost;
                val webView = thirdArg as WebView;
                val url = firstArg as String;
                val isReload = flag;

                val callback = ReplyWrapper(4);
                val webviewPigeon = client.api;
                val registrar = webviewPigeon.registrar;
                // An unregistered client only logs an error, and no message is sent.
                if (!registrar.instanceManager.contains(client)) {
                    ErrorLogger.logError("missing-instance-error", "Callback to `WebViewClient.doUpdateVisitedHistory` failed because native instance was not in the instance manager.",  "");
                } else {
                    // The arguments go out as a positional list, so their order must stay client,
                    // webView, url, isReload.
                    BasicMessageChannel(registrar.binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory", registrar.messageCodec()).send(ListUtil.wrapArgs(client, webView, url, isReload), ReplyCallback(4, callback));
                }
            }
        }
    }
}
