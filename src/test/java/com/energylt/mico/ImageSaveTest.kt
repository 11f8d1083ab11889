/*
 * Drives the image-saver channel as Dart would, then reads the results back from the gallery
 * provider and from each saved image's EXIF. A local HTTP server on a free port serves a PNG, a
 * GIF, an HTML page and an empty PNG, so the download, type and empty-body paths are all reached
 * without a network. The tests cover network saves, byte saves, the AI tag in the image
 * description, and images that already declare themselves AI-generated. They also cover refused
 * inputs and the wait for the storage permission below API 29.
 */
package com.energylt.mico

import android.content.ContentUris
import android.content.pm.PackageManager
import android.media.ExifInterface
import android.os.Build
import android.provider.MediaStore
import com.energylt.mico.Launcher.Companion.await
import com.energylt.mico.Launcher.Companion.call
import com.energylt.mico.Launcher.Companion.gallery
import com.energylt.mico.Launcher.Companion.send
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ImageSaveTest {
    private val activity = Launcher.start()
    private val dart = activity.flutterEngine.dartExecutor.dart
    /**
     * ImageIO writes real 2x2 images, so the saver receives valid PNG and GIF data.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    private val gif = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "gif", it) }.toByteArray()
    /**
     * The exact text that a taggable AI save carries in its EXIF image description.
     */
    private val tag = "AI-generated=true;generator=Mico;schema=1"

    // Serves each path's MIME type and body on 127.0.0.1.
    private val bodies = mapOf("/a.png" to ("image/png" to png), "/a.gif" to ("image/gif" to gif), "/page" to ("text/html" to "<p>".toByteArray()), "/empty" to ("image/png" to ByteArray(0)))
    /**
     * Port 0 takes any free port; the real one is read back into base.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val (type, body) = bodies.getValue(exchange.requestURI.path)
            exchange.responseHeaders.add("Content-Type", type)
            // An empty body is sent with length -1, which HttpServer takes as no body at all.
            exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    /**
     * Opens the image of row id through the content resolver and reads its EXIF description; the
     * tests number rows from 1 in save order.
     */
    private fun description(id: Long) = activity.contentResolver.openInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id))!!
        .use { ExifInterface(it).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION) }

    @Test
    fun networkImagesAreSavedAndTheAiOneTagged() {
        // A URL with spaces around it still saves.
        assertEquals("success null", call(dart, "miko/image-saver", "saveNetworkImage", mapOf("url" to " $base/a.png ")))
        assertEquals("success null", call(dart, "miko/image-saver", "saveAiGeneratedImage", mapOf("url" to "$base/a.png")))
        val rows = gallery(activity)
        // A plain network save stores the downloaded bytes as they are, so its size equals the
        // PNG's.
        assertTrue(rows[0], rows[0].matches(Regex("mico-community-group-\\d+\\.png image/png Pictures/Mico pending=0 size=${png.size}")))
        // The AI save's size is left open, since tagging it changes the stored bytes.
        assertTrue(rows[1], rows[1].matches(Regex("mico-agent-ai-\\d+\\.png image/png Pictures/Mico pending=0 size=\\d+")))
        // Row 1 carries no description; row 2 carries the AI tag.
        assertNull(description(1))
        assertEquals(tag, description(2))
        // ExifInterface cannot write GIF, so that AI image is saved untagged.
        assertEquals("success null", call(dart, "miko/image-saver", "saveAiGeneratedImage", mapOf("url" to "$base/a.gif")))
        val gifRow = gallery(activity)[2]
        assertTrue(gifRow, gifRow.matches(Regex("mico-agent-ai-\\d+\\.gif image/gif Pictures/Mico pending=0 size=${gif.size}")))
    }

    @Test
    fun pngBytesAreSavedUnderTheirNameAndTheAiOneTagged() {
        // Only the last path segment survives, across both slash kinds, and .png is added:
        // a/b\photo becomes photo.png.
        assertEquals("success null", call(dart, "miko/image-saver", "savePngImage", mapOf("bytes" to png, "fileName" to "a/b\\photo")))
        // AI.PNG is kept as given, with no second extension.
        assertEquals("success null", call(dart, "miko/image-saver", "saveAiGeneratedPngImage", mapOf("bytes" to png, "fileName" to "AI.PNG")))
        assertEquals("photo.png image/png Pictures/Mico pending=0 size=${png.size}", gallery(activity)[0])
        assertTrue(gallery(activity)[1].startsWith("AI.PNG image/png Pictures/Mico pending=0"))
        assertEquals(tag, description(2))
    }

    @Test
    fun imageThatDeclaresItselfAiGeneratedIsLeftUntouched() {
        // A temporary PNG that already declares itself AI-made through an XMP DigitalSourceType.
        val file = File.createTempFile("declared", ".png").apply { writeBytes(png) }
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_XMP, "<x Iptc4xmpExt:DigitalSourceType='digitalsourcetype/trainedAlgorithmicMedia'/>") }.saveAttributes()
        assertEquals("success null", call(dart, "miko/image-saver", "saveAiGeneratedPngImage", mapOf("bytes" to file.readBytes(), "fileName" to "d")))
        // A size equal to the input and no description show that the bytes went in unchanged.
        assertTrue(gallery(activity)[0].endsWith("size=${file.length()}"))
        assertNull(description(1))
    }

    @Test
    fun badInputsAreRefusedAndFailedSavesLeaveNoRow() {
        // An ftp URL is refused as invalid.
        assertEquals("error invalid_url 图片地址无效", call(dart, "miko/image-saver", "saveNetworkImage", mapOf("url" to "ftp://127.0.0.1/a.png")))
        // The HTML page is refused for its type and the empty PNG for its length, each as
        // save_failed.
        assertEquals("error save_failed response is not an image", call(dart, "miko/image-saver", "saveNetworkImage", mapOf("url" to "$base/page")))
        assertEquals("error save_failed image is empty", call(dart, "miko/image-saver", "saveAiGeneratedImage", mapOf("url" to "$base/empty")))
        // GIF bytes are refused by savePngImage.
        assertEquals("error invalid_image PNG 图片无效", call(dart, "miko/image-saver", "savePngImage", mapOf("bytes" to "GIF89a..".toByteArray(), "fileName" to "a")))
        // A blank file name is refused.
        assertEquals("error invalid_file_name 图片文件名无效", call(dart, "miko/image-saver", "savePngImage", mapOf("bytes" to png, "fileName" to "  ")))
        // Unknown methods answer notImplemented.
        assertEquals("not implemented", call(dart, "miko/image-saver", "saveVideo"))
        // None of the failures left a row in the gallery.
        assertEquals(emptyList<String>(), gallery(activity))
    }

    @Test
    fun belowApi29TheSaveWaitsForTheStoragePermission() {
        // SDK_INT is forced to 28 to reach the permission path; finally sets it back to 35 for the
        // tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            for ((name, grant) in listOf("refused" to PackageManager.PERMISSION_DENIED, "granted" to PackageManager.PERMISSION_GRANTED)) {
                // One permission request an activity, as the system allows.
                val asking = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                // send rather than call, since no answer may come until the permission result
                // arrives.
                val answers = send(asking.flutterEngine.dartExecutor.dart, "miko/image-saver", "savePngImage", mapOf("bytes" to png, "fileName" to name))
                shadowOf(asking.mainLooper).idle()
                // Nothing has answered yet: the save waits in pendingSave.
                assertEquals(emptyList<String>(), answers.toList())
                val request = shadowOf(asking).lastRequestedPermission
                // Hands the request back with the chosen grant, as the system would.
                asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(grant))
                assertEquals(if (name == "granted") "success null" else "error permission_denied 没有存储权限", await(answers))
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        // Only the granted save reached the gallery, and its row has a null relative path.
        assertEquals(listOf("granted.png image/png null pending=0 size=${png.size}"), gallery(activity))
    }
}
