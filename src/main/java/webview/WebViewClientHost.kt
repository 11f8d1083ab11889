/*
 * Turns WebView history updates into work for DispatchRunnable on the main looper. Api and
 * Registrar only carry the messenger, the instance manager and a codec to it.
 */
package webview

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import app.image.DispatchRunnable
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** A WebView's client that reports each history update to Dart from the main looper. */
class WebViewClientHost(val api: Api) : WebViewClient() {
    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        // Each update gets a new Handler; the view, URL and reload flag go along unchanged.
        Handler(Looper.getMainLooper()).post(DispatchRunnable(this, view, url, isReload))
    }

    class Api(val registrar: Registrar)

    class Registrar(val binaryMessenger: BinaryMessenger, val instanceManager: InstanceManager) {
        fun messageCodec() = object : MessageCodec {}
    }
}
