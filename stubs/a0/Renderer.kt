// Stand-in for the media library's player internals, under the short names that CallbackAdapter
// uses.
package a0

/** A listener event of player a, whose current metadata is R. */
class A(val a: Player) {
    class Player(val R: T.D_2)
}

/** Decoder counters: g dropped and e rendered buffers. */
class c_2(val g: Int, val e: Int)
