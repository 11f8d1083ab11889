// Stand-in for the media library's subtitle extractor and cue types, under the short names that
// CallbackAdapter uses.
package V0

import java.io.DataOutputStream

/** The extractor: samples in c, the seek limit j, and f writing a sample out. */
class h_2(val j: Long, private val output: DataOutputStream) {
    val c = ArrayList<g_2>()

    fun f(sample: g_2) {
        output.writeLong(sample.a)
        output.writeInt(sample.b.size)
        output.write(sample.b)
    }
}

/** Cues a from time b for c microseconds, ending at d. */
class a_2(val a: List<String>, val b: Long, val c: Long, val d: Long)

class g_2(val a: Long, val b: ByteArray)
