// Stand-in for the media library's utilities, callbacks and byte buffer, under the short names
// that CallbackAdapter uses.
package W

object J_2 {
    /** The value clamped to min..max. */
    fun k(value: Long, min: Long, max: Long) = maxOf(min, minOf(value, max))
}

interface g_2 {
    fun accept(it: Any?)
}

interface l_2 {
    fun invoke(reaction: Any?)
}

class u_2(val a: ByteArray)
