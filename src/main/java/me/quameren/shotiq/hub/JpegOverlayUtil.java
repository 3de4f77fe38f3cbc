/*
 * Decodes the source upright, makes sure the bitmap can be drawn on, paints a translucent black
 * band and white anti-aliased text at the bottom, then writes the result as a JPEG at quality 93,
 * replacing any existing target file.
 */
package me.quameren.shotiq.hub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;

/** Writes a copy of a JPEG with one line of text drawn on a dark band along its bottom edge. */
public final class JpegOverlayUtil {
    private JpegOverlayUtil() {}

    public static File createOverlayCopy(File source, File target, String text) throws Exception {
        Bitmap upright = ExifBitmapUtil.decodeCorrectOrientation(source);
        if (upright == null) throw new IllegalArgumentException("Not a decodable image: " + source);
        // A Canvas needs a mutable bitmap, so an immutable decode is copied and the decoded
        // original is recycled at once.
        Bitmap bitmap = upright.isMutable() ? upright : upright.copy(Bitmap.Config.ARGB_8888, true);
        if (bitmap != upright) upright.recycle();
        Canvas canvas = new Canvas(bitmap);
        // Text size is the shorter side divided by 28, at least 12 px: a 4000x3000 image gives
        // 3000 / 28 ≈ 107 px.
        float size = Math.max(12f, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 28f);
        Paint band = new Paint();
        band.setColor(0x99000000);
        // The band is 1.8 text sizes tall, and the baseline sits 0.55 sizes above the bottom edge.
        canvas.drawRect(0, bitmap.getHeight() - size * 1.8f, bitmap.getWidth(), bitmap.getHeight(), band);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size);
        canvas.drawText(text, size * 0.5f, bitmap.getHeight() - size * 0.55f, paint);
        try (FileOutputStream out = new FileOutputStream(target, false)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 93, out);
        }
        bitmap.recycle();
        return target;
    }
}
