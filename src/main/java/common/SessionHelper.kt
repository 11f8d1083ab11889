/*
 * Gives Kotlin's check a named entry point for state assertions.
 */
package common

object SessionHelper {
    /** Throws IllegalStateException when the state is false. */
    fun checkState(state: Boolean) = check(state)
}
