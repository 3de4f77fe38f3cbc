/*
 * Decodes the file with BitmapFactory at full size, reads the EXIF orientation tag, and maps each
 * of the seven non-normal orientations to a rotate, mirror or rotate-then-mirror Matrix. It then
 * redraws the image through that matrix. Returns null when the file does not decode, and throws
 * when the EXIF data cannot be read.
 */
package me.quameren.shotiq.hub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;

/** Decodes a JPEG at full resolution and turns it upright by its EXIF orientation. */
public final class ExifBitmapUtil {
    private ExifBitmapUtil() {}

    public static Bitmap decodeCorrectOrientation(File file) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // EXIF is not read at all for a file that does not decode.
        if (bitmap == null) return null;
        int orientation = new ExifInterface(file.getAbsolutePath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
            // postScale applies the mirror after the rotation; reversing the two steps would give
            // a different result.
            case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
            default: return bitmap;
        }
        // For the 90 and 270 degree cases the new bitmap's width and height are swapped. The
        // filter flag smooths the redraw.
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can return the same object as its source, so recycling only a distinct
        // source keeps the returned bitmap usable.
        if (upright != bitmap) bitmap.recycle();
        return upright;
    }
}
