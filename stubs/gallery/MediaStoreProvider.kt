// Stand-in for the device's media provider (MediaStore's "media" authority), which a Robolectric
// run lacks: image rows kept in memory, each row's bytes in a file under the app's cache. The
// launcher and the tests register it; the app itself names no provider.
package gallery

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
    private val rows = LinkedHashMap<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows[nextId] = ContentValues(values)
        return ContentUris.withAppendedId(uri, nextId++)
    }

    @Synchronized
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = ContentUris.parseId(uri)
        if (id !in rows) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode))
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        row.putAll(values)
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val id = ContentUris.parseId(uri)
        file(id).delete()
        return if (rows.remove(id) != null) 1 else 0
    }

    /** Every row: id, name, MIME type, relative path, pending flag and size in bytes. */
    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // Projection, selection, its arguments, sort order and the URI's id are all ignored, so
        // every row returns with all six columns; the device's provider honours them.
        val cursor = MatrixCursor(arrayOf("_id", "_display_name", "mime_type", "relative_path", "is_pending", "_size"))
        for ((id, row) in rows) {
            cursor.addRow(arrayOf(id, row.getAsString("_display_name"), row.getAsString("mime_type"), row.getAsString("relative_path"), row.getAsInteger("is_pending") ?: 0, file(id).length()))
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null

    private fun file(id: Long) = File(context!!.cacheDir, "gallery-$id")
}
