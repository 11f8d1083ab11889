// Stand-in for AndroidX's ExifInterface on a file descriptor: hands on to the framework's
// android.media.ExifInterface. Under Robolectric that class saves through a path but not through a
// descriptor, so the descriptor's bytes are copied to a temporary file, the work is done on that
// path, and saveAttributes writes the file back through the descriptor.
package androidx.exifinterface.media

import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream

class ExifInterface(private val descriptor: FileDescriptor) {
    private val file = File.createTempFile("exif", null).apply { deleteOnExit() }
    private val exif: android.media.ExifInterface

    init {
        val input = FileInputStream(descriptor).channel
        file.outputStream().use { input.transferTo(0, input.size(), it.channel) }
        exif = android.media.ExifInterface(file.path)
    }

    fun getAttribute(tag: String): String? = exif.getAttribute(tag)

    fun setAttribute(tag: String, value: String?) = exif.setAttribute(tag, value)

    fun saveAttributes() {
        exif.saveAttributes()
        val output = FileOutputStream(descriptor).channel.truncate(0)
        file.inputStream().use { it.channel.transferTo(0, file.length(), output) }
    }

    companion object {
        const val TAG_XMP = "Xmp"
        const val TAG_IMAGE_DESCRIPTION = "ImageDescription"
        const val TAG_USER_COMMENT = "UserComment"
    }
}
