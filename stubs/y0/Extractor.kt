// Stand-in for the media library's seek map, stream info and caption helper, under the short
// names that CallbackAdapter uses.
package y0

import java.io.DataOutputStream

interface h_2 {
    fun b(time: Long): Long
}

/** A stream: e samples a second, j samples in all. */
class s_2(val e: Long, val j: Long)

object b_2 {
    /** Reads the data as SEI messages (type, size, payload) and writes those of type 4 through g. */
    fun f(time: Long, data: W.u_2?, outputs: Array<DataOutputStream>) {
        val bytes = data?.a ?: return
        var index = 0
        while (index + 2 <= bytes.size) {
            val size = bytes[index + 1].toInt() and 0xff
            if (bytes[index].toInt() == 4) g(time, W.u_2(bytes.copyOfRange(index + 2, index + 2 + size)), outputs)
            index += 2 + size
        }
    }

    /** Writes the time, the length and the data to each output. */
    fun g(time: Long, data: W.u_2?, outputs: Array<DataOutputStream>) {
        val bytes = data?.a ?: return
        for (output in outputs) {
            output.writeLong(time)
            output.writeInt(bytes.size)
            output.write(bytes)
        }
    }
}
