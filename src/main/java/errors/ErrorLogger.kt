/*
 * Logs code, message and details as one ErrorLogger error line.
 */
package errors

import android.util.Log

object ErrorLogger {
    fun logError(code: String, message: String?, details: Any?) {
        Log.e("ErrorLogger", "$code: $message $details")
    }
}
