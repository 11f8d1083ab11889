/*
 * Tells whether a log session id is still the platform's none value.
 */
package metrics

import android.media.metrics.LogSessionId

object SessionIds {
    fun isNone(id: LogSessionId) = id == LogSessionId.LOG_SESSION_ID_NONE
}
