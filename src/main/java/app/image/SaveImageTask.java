/*
 * Saves PNG bytes as a new MediaStore image and reports the outcome on the UI thread. A row is
 * inserted first. On Android 10 and later it goes under Pictures/Mico, marked pending so the
 * half-written file stays hidden. The bytes are then written, AI-generated EXIF tags are
 * optionally added, and the pending flag is cleared. Any exception deletes the inserted row and
 * posts an ErrorCallback; success posts a SuccessCallback.
 */
package app.image;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.energylt.mico.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.OutputStream;

import kotlin.io.CloseableKt;

public final class SaveImageTask implements Runnable {
    public final MainActivity activity;
    public final boolean markAiGenerated;
    public final String fileName;
    public final byte[] imageBytes;
    public final MethodChannel.Result result;

    public SaveImageTask(MainActivity activity, boolean markAiGenerated, String fileName, byte[] imageBytes, MethodChannel.Result result) {
        this.activity = activity;
        this.markAiGenerated = markAiGenerated;
        this.fileName = fileName;
        this.imageBytes = imageBytes;
        this.result = result;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String fileName = this.fileName;
        byte[] bytes = this.imageBytes;
        MethodChannel.Result result = this.result;
        // Declared outside the try so the catch block can delete a row that was inserted before
        // the failure.
        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            values.put("_display_name", fileName);
            values.put("mime_type", "image/png");
            // relative_path and is_pending exist only from API 29 (Q); older releases get just the
            // name and type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put("relative_path", "Pictures/Mico");
                values.put("is_pending", 1);
            }
            uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IllegalStateException("cannot create media item");
            }
            OutputStream outputStream = activity.getContentResolver().openOutputStream(uri);
            if (outputStream == null) {
                throw new IllegalStateException("cannot open media item");
            }
            try {
                outputStream.write(bytes);
            } catch (Throwable writeError) {
                // Close the stream, keeping close failures as suppressed exceptions.
                CloseableKt.closeFinally(outputStream, writeError);
                throw writeError;
            }
            // Closed before EXIF editing so all bytes are written out before ExifInterface reads
            // the item back.
            outputStream.close();
            if (this.markAiGenerated) {
                // Opened read-write because saveAttributes rewrites the file through this
                // descriptor.
                ParcelFileDescriptor fileDescriptor = activity.getContentResolver().openFileDescriptor(uri, "rw");
                if (fileDescriptor == null) {
                    throw new IllegalStateException("cannot mark AI-generated image");
                }
                try {
                    ExifInterface metadata = new ExifInterface(fileDescriptor.getFileDescriptor());
                    // A missing XMP attribute becomes empty text, so neither marker matches and
                    // the tags get written.
                    String xmp = metadata.getAttribute("Xmp");
                    if (xmp == null) {
                        xmp = "";
                    }
                    // If the XMP already carries either digital-source-type marker, the file is
                    // left unchanged; saveAttributes() is called only after the two tags are set.
                    if (!xmp.contains("digitalsourcetype/trainedAlgorithmicMedia") && !xmp.contains("digitalsourcetype/compositeWithTrainedAlgorithmicMedia")) {
                        // Both tags get the same key=value string, replacing any ImageDescription
                        // or UserComment already present.
                        metadata.setAttribute("ImageDescription", "AI-generated=true;generator=Mico;schema=1");
                        metadata.setAttribute("UserComment", "AI-generated=true;generator=Mico;schema=1");
                        metadata.saveAttributes();
                    }
                } catch (Throwable markError) {
                    CloseableKt.closeFinally(fileDescriptor, markError);
                    throw markError;
                }
                fileDescriptor.close();
            }
            // Clearing is_pending last makes the item visible only after the bytes and tags are in
            // place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues pendingValues = new ContentValues();
                pendingValues.put("is_pending", 0);
                activity.getContentResolver().update(uri, pendingValues, null, null);
            }
            // Result methods are answered through runOnUiThread because Flutter expects replies on
            // the platform thread.
            activity.runOnUiThread(new SuccessCallback(result, 0));
        } catch (Exception error) {
            if (uri != null) {
                // Removes the partly written item so a failed save leaves no entry behind; the
                // delete runs on this worker thread.
                activity.getContentResolver().delete(uri, null, null);
            }
            activity.runOnUiThread(new ErrorCallback(result, error, 0));
        }
    }
}
