/*
 * Decodes a QR code from a bitmap, or from a region of it clipped to the image bounds, using
 * ZXing's `QRCodeReader` with `TRY_HARDER` and UTF-8 hints. The decoded text goes through
 * `MarketplaceQRPolicy.idFromUrl`, so success means the code held an exact official share or
 * mission URL. Every path returns a `Result` whose `debug` names the outcome instead of throwing
 * on decode failure.
 */
package me.quameren.shotiq.hub;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

public final class MarketplaceQRReader {
    public static final class Result {
        /**
         * `usageMode` is always empty and `source` is always "QR" for results built here.
         */
        public final boolean success; public final String atid, usageMode = "", source = "QR", debug;
        Result(boolean ok, String id, String note) { success = ok; atid = id; debug = note; }
    }
    public static Result read(Bitmap image, long budget, Rect roiBitmap) {
        if (image == null) return new Result(false, null, "NO_IMAGE");
        // Clips the region to the image. Example: a region from left -5 to right 2000 on a
        // 1080-wide image becomes x=0 and right=1080.
        int x = roiBitmap == null ? 0 : Math.max(0, roiBitmap.left), y = roiBitmap == null ? 0 : Math.max(0, roiBitmap.top);
        int right = roiBitmap == null ? image.getWidth() : Math.min(image.getWidth(), roiBitmap.right);
        int bottom = roiBitmap == null ? image.getHeight() : Math.min(image.getHeight(), roiBitmap.bottom);
        // A region wholly outside the image, or one with inverted edges, gives zero or negative
        // size and is reported as `EMPTY_ROI`.
        int w = right - x, h = bottom - y; if (w <= 0 || h <= 0) return new Result(false, null, "EMPTY_ROI");
        // Using `w` as the stride copies just the region, row by row, into a w×h array.
        int[] pixels = new int[w * h]; image.getPixels(pixels, 0, w, x, y, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, true); hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            com.google.zxing.Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(w, h, pixels))), hints);
            String id = MarketplaceQRPolicy.idFromUrl(result.getText());
            return new Result(id != null, id, id == null ? "REJECTED_NON_OFFICIAL_QR" : "OFFICIAL_URL_MATCHED");
        } catch (ReaderException e) { return new Result(false, null, "QR_NOT_FOUND"); }
    }
}
