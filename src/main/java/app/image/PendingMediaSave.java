/*
 * Holds one image-save request: a URL or raw bytes, a target file name, the AI-generated flag and
 * the Flutter Result to answer. equals, hashCode and toString are written out field by field.
 */
package app.image;

import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class PendingMediaSave {
    public final String imageUrl;
    public final byte[] imageBytes;
    public final String fileName;
    public final boolean aiGenerated;
    public final MethodChannel.Result result;

    // Bits 1, 2 and 4 of defaultsMask replace imageUrl, imageBytes and fileName with null.
    public PendingMediaSave(String imageUrl, byte[] imageBytes, String fileName, boolean aiGenerated, MethodChannel.Result result, int defaultsMask) {
        // With defaultsMask 6 only imageUrl survives, giving a URL-only request; mask 0 keeps all
        // three arguments as passed.
        if ((defaultsMask & 1) != 0) {
            imageUrl = null;
        }
        if ((defaultsMask & 2) != 0) {
            imageBytes = null;
        }
        String name = (defaultsMask & 4) != 0 ? null : fileName;
        this.imageUrl = imageUrl;
        this.imageBytes = imageBytes;
        this.fileName = name;
        this.aiGenerated = aiGenerated;
        this.result = result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PendingMediaSave)) {
            return false;
        }
        PendingMediaSave that = (PendingMediaSave) other;
        // result is dereferenced without a null check, so equality needs a non-null result on this
        // object.
        return Intrinsics.areEqual(this.imageUrl, that.imageUrl) && Intrinsics.areEqual(this.imageBytes, that.imageBytes) && Intrinsics.areEqual(this.fileName, that.fileName) && this.aiGenerated == that.aiGenerated && this.result.equals(that.result);
    }

    @Override
    public final int hashCode() {
        String url = this.imageUrl;
        // Fields fold in declaration order with multiplier 31, and null counts as 0. For example,
        // null url, bytes and name with aiGenerated false give (1237 * 31) + result.hashCode(),
        // that is 38347 + result.hashCode().
        int urlHash = (url == null ? 0 : url.hashCode()) * 31;
        byte[] bytes = this.imageBytes;
        int bytesHash = (urlHash + (bytes == null ? 0 : Arrays.hashCode(bytes))) * 31;
        String name = this.fileName;
        return this.result.hashCode() + ((Boolean.hashCode(this.aiGenerated) + ((bytesHash + (name != null ? name.hashCode() : 0)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Arrays.toString prints every byte, so the text grows with the image size; a null array
        // prints as null.
        String bytesText = Arrays.toString(this.imageBytes);
        StringBuilder sb = new StringBuilder("PendingMediaSave(imageUrl=");
        sb.append(this.imageUrl);
        sb.append(", imageBytes=");
        sb.append(bytesText);
        sb.append(", fileName=");
        sb.append(this.fileName);
        sb.append(", aiGenerated=");
        sb.append(this.aiGenerated);
        sb.append(", result=");
        sb.append(this.result);
        sb.append(")");
        return sb.toString();
    }
}
