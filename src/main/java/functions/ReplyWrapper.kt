/*
 * Routes the failures of Dart calls to ErrorLogger.
 */
package functions

import errors.ErrorLogger

/** The outcome of a call to Dart that nothing waits for: a failure is logged. */
class ReplyWrapper(val kind: Int) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {
        // A success, or a failure of any other exception type, returns without logging.
        val error = result.exceptionOrNull() as? x3.a_2 ?: return
        ErrorLogger.logError(error.code, error.message, error.details)
    }
}
