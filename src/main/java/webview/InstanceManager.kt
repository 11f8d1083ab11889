/*
 * Backed by a set, so adding one instance twice keeps a single entry.
 */
package webview

/** The native instances that Dart knows. */
class InstanceManager {
    private val instances = mutableSetOf<Any>()

    fun add(instance: Any) {
        instances.add(instance)
    }

    fun contains(instance: Any) = instance in instances
}
