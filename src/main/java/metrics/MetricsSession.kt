package metrics

import android.content.Context
import android.media.metrics.PlaybackSession

/** A player's metrics listener, bound to one platform playback session. */
class MetricsSession(val context: Context, val playbackSession: PlaybackSession)
