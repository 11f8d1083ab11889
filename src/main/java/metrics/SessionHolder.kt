/*
 * The nested holder lets the id be replaced while the outer object stays fixed.
 */
package metrics

import android.media.metrics.LogSessionId

/** Holds the player's log session id, none at first. */
class SessionHolder {
    val idHolder = IdHolder()

    class IdHolder {
        var logSessionId: LogSessionId = LogSessionId.LOG_SESSION_ID_NONE
    }
}
