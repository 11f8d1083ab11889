// Stand-in for the WebView plugin's instance reference and error type, under the short names that
// CallbackAdapter uses.
package x3

/** A Dart instance's identifier. */
class h_2(val a: Long)

/** An error answered by Dart: code, message and details. */
class a_2(val code: String, override val message: String?, val details: Any?) : Throwable(message)
