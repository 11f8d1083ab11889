/*
 * Copies its varargs into a List, keeping their order and nulls.
 */
package util

object ListUtil {
    fun wrapArgs(vararg args: Any?) = args.toList()
}
