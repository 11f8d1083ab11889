// Stand-in for the media library's player types and the key-event callback, under the short
// names that CallbackAdapter uses.
package T

/** A track group of a_4 tracks. */
class U_2(val a_4: Int)

class D_2

class d_2

class F_2

class I_2

interface L_2 {
    fun w(metadata: D_2)

    fun d(tracks: d_2)

    fun x(format: V.c_2)

    fun B(error: F_2)

    fun p(cues: List<*>)
}

interface m_2 {
    fun c(handled: Boolean)
}
