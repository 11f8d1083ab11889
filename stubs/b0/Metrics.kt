// Stand-in for the media library's analytics types, under the short names that CallbackAdapter
// uses.
package b0

class a_2

/** The metrics listener's fields. */
class k_2 {
    var o: T.I_2? = null
    var y = 0
    var z = 0
    var w = 0
}
