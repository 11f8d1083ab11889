/*
 * Listeners are untyped and kept in the order they were added.
 */
package player

/** The player's analytics: the listeners that its events reach. */
class PlayerHolder {
    val analytics = Analytics()

    class Analytics {
        val listeners = mutableListOf<Any>()
    }
}
