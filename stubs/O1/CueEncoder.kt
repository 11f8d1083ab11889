// Stand-in for the media library's cue encoder, under the short name CallbackAdapter uses.
package O1

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

object h_2 {
    /** The duration, the number of cues and each cue's text. */
    fun p(duration: Long, cues: List<String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).run {
            writeLong(duration)
            writeInt(cues.size)
            cues.forEach(::writeUTF)
        }
        return bytes.toByteArray()
    }
}
