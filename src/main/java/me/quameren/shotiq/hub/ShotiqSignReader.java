/*
 * Reads an 84-bit black-on-white label code from an Android bitmap within a time budget. read
 * shrinks the bitmap so its longer side is at most 2200 px, converts it to luminance and maps the
 * caller's focus rectangle into the shrunken coordinates. readScannerCentered then ranks candidate
 * label rectangles: white connected components, a row and column projection band, and fixed
 * geometry boxes. For each label and its padded or shifted variants, it tries a set of scales and
 * code origins, sampling 14 blocks of 3x2 cells into bits under several thresholds. One start time
 * and window are passed through every stage, so any stage can end the read with a failure result.
 */
package me.quameren.shotiq.hub;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * ShotiQ SCODE-H black-on-white label reader.
 *
 * - The label is a fixed-size rectangle, base w=108 h=24 with a code area of w=98 h=11.
 * - Detection is white/bright-anchor driven: find a white label rectangle inside the focus ROI
 *   or use a geometry ROI fallback, then apply the fixed code geometry and sample a virtual cell grid
 *   instead of scanning the entire photo.
 * - Decode requires start/end markers, checksum, and a usage block ending in 00.
 *
 * Layout: 14 blocks * 6 bits = 84 bits
 *     [0] sync           = 111000
 *     [1..10] ATID       = one character of 0-9A-Z per block
 *     [11] usage         = 4 bits + 2-bit suffix 00
 *     [12] check         = sum of blocks 1..11 modulo 64
 *     [13] end           = 000111
 */
public final class ShotiqSignReader {
    private static final String TAG = "SHOTIQ_SIGN";
    /**
     * A block's 6-bit value is used as an index into this string, so values 0 to 35 become
     * characters and values 36 to 63 make decodeBits reject the whole code.
     */
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static final int BLOCK_COUNT = 14;
    private static final int BITS_PER_BLOCK = 6;
    /**
     * 14 blocks of 6 bits give 84 sampled cells and 84 characters in every bit string that
     * decodeBits accepts.
     */
    private static final int TOTAL_BITS = BLOCK_COUNT * BITS_PER_BLOCK;

    /**
     * decodeBits compares these markers exactly, while plausibilityScore only measures their
     * Hamming distance to rank near misses.
     */
    private static final String START_BITS = "111000";
    private static final String END_BITS = "000111";

    /**
     * Base label and code geometry in label units.
     * The actual pixel scale is derived from the detected label and dark code box.
     */
    private static final double BASE_LABEL_W = 108.0;
    private static final double BASE_LABEL_H = 24.0;
    /**
     * The unit sizes are consistent: two 3-unit cells with a 1-unit gap make a 7-unit block, and
     * 14 blocks give 98 units; three rows with two gaps make 3+1+3+1+3 = 11 units.
     */
    private static final double BASE_CODE_W = 98.0;
    private static final double BASE_CODE_H = 11.0;
    private static final double BASE_BLOCK_W = 7.0;
    private static final double BASE_CELL = 3.0;
    private static final double BASE_GAP = 1.0;

    /**
     * Default time budget for a read.
     * Once it is used up, the reader returns a failure instead of continuing to search.
     */
    private static final long DEFAULT_SUCCESS_WINDOW_MS = 2500L;

    /**
     * Not instantiable; every entry point is static and keeps its state in locals.
     */
    private ShotiqSignReader() {}

    /**
     * Immutable outcome of one read; on failure only debug is set.
     */
    public static final class Result {
        public final boolean success;
        public final String atid;
        public final String usageMode;
        public final String bits;
        public final String source;
        public final String debug;

        private Result(boolean success, String atid, String usageMode, String bits, String source, String debug) {
            this.success = success;
            this.atid = atid;
            this.usageMode = usageMode;
            this.bits = bits;
            this.source = source;
            this.debug = debug;
        }

        /**
         * Leaves atid, usageMode, bits and source null, so callers must check success before
         * reading them.
         */
        public static Result fail(String debug) { return new Result(false, null, null, null, null, debug); }

        public static Result ok(String atid, String usageMode, String bits, String source, String debug) {
            return new Result(true, atid, usageMode, bits, source, debug);
        }
    }

    /**
     * With no focus rectangle, normalizedFocusRoi later substitutes the central default region of
     * the image.
     */
    public static Result read(Bitmap input) {
        return read(input, DEFAULT_SUCCESS_WINDOW_MS, null);
    }

    /**
     * A window of zero or less disables the time limit, because exceeded only fires when the limit
     * is positive.
     */
    public static Result read(Bitmap input, long successWindowMs) {
        return read(input, successWindowMs, null);
    }

    /**
     * Scanner-led focus ROI entry point.
     * focusRoiInBitmap is expressed in the original bitmap's pixel coordinates.
     * It is scaled to the analysis bitmap automatically inside this class.
     */
    public static Result read(Bitmap input, long successWindowMs, Rect focusRoiInBitmap) {
        logBuildMarker();
        // Rejected before any scaling, so zero-sized bitmaps never reach createScaledBitmap or
        // getPixels.
        if (input == null || input.getWidth() <= 0 || input.getHeight() <= 0) {
            return Result.fail("bitmap_empty");
        }
        // Every later budget check measures from this instant, including the time spent scaling
        // and converting to gray.
        long t0 = System.currentTimeMillis();
        Bitmap src = prepareBitmap(input);
        if (exceeded(t0, successWindowMs)) return exceededResult(t0, successWindowMs, "prepare_bitmap");
        // The original bitmap's dimensions are used because the focus rectangle is in those
        // coordinates; a null rectangle stays null.
        Rect scaledFocusRoi = scaleFocusRoi(focusRoiInBitmap, input.getWidth(), input.getHeight(), src.getWidth(), src.getHeight());
        GrayImage img = toGray(src);
        if (exceeded(t0, successWindowMs)) return exceededResult(t0, successWindowMs, "to_gray");

        // A successful decode returns at once; otherwise a timeout that happened during scanning
        // is reported in preference to the scanner's own failure text.
        Result scannerResult = readScannerCentered(img, scaledFocusRoi, t0, successWindowMs);
        if (scannerResult != null && scannerResult.success) return scannerResult;
        if (exceeded(t0, successWindowMs)) return exceededResult(t0, successWindowMs, "scanner_centered");
        String debug = scannerResult == null ? "scanner_centered_null" : scannerResult.debug;
        Log.i(TAG, "SIGN_READ_FAIL " + debug);
        return Result.fail(debug);
    }


    private static void logBuildMarker() {
        Log.i(TAG, "SCODE_READER_BUILD r056b white-label-first r055-base active");
    }

    /**
     * Scanner-centered mode:
     * detect the bright white label rectangle inside the focus ROI first,
     * then decode the printed code inside each candidate label.
     */
    private static Result readScannerCentered(GrayImage img, Rect scannerFocusRoi, long t0, long successWindowMs) {
        // After clamping, a missing rectangle or one smaller than 40x14 is replaced by the region
        // spanning 14% to 86% of the width and 30% to 72% of the height.
        Rect whiteRoi = normalizedFocusRoi(scannerFocusRoi, img.w, img.h);
        Log.i(TAG, "SCANNER_FOCUS_ROI image=" + img.w + "x" + img.h +
                " roi=" + rectText(whiteRoi) + " roi_size=" + whiteRoi.width() + "x" + whiteRoi.height());
        List<Candidate> labels = findScannerWhiteLabels(img, whiteRoi);
        if (labels.isEmpty()) {
            return Result.fail("scanner_no_white_label focus_roi=" + rectText(whiteRoi) + " image=" + img.w + "x" + img.h);
        }

        // Only the eight best-ranked candidates are decoded; the rest only appear in the count.
        int maxLabels = Math.min(labels.size(), 8);
        Log.i(TAG, "SCANNER_LABEL_TRY_PLAN labels=" + labels.size() + " max_try=" + maxLabels +
                " candidates=" + summarizeCandidates(labels, maxLabels));
        int totalTries = 0;
        List<String> invalid = new ArrayList<>();
        for (int ci = 0; ci < maxLabels; ci++) {
            if (exceeded(t0, successWindowMs)) return exceededResult(t0, successWindowMs, "label_loop attempts=" + totalTries);
            Candidate c = labels.get(ci);
            // labelVariants depends only on the box and image size, so calling it again per index
            // yields the same list, which holds at most 25 rectangles (5 expansions times 5
            // shifts).
            for (int v = 0, vc = labelVariants(c.box, img.w, img.h).size(); v < vc; v++) {
                Rect label = labelVariants(c.box, img.w, img.h).get(v);
                DecodeResultWithTrace r = decodeFixedLabelWithVirtualGrid(img, label, c.name, t0, successWindowMs, totalTries);
                // The attempt count is passed in and returned, so it accumulates across every
                // label and variant tried.
                totalTries = r.attempts;
                if (r.decoded != null) {
                    String debug = String.format(Locale.US,
                            "phase=scanner_white_frame_grid label=%s variant=%d score=%d box=%s %s attempts=%d elapsed_ms=%d",
                            c.name, v, c.score, rectText(label), r.trace, totalTries, System.currentTimeMillis() - t0);
                    Log.i(TAG, "SIGN_READ_OK atid=" + r.decoded.atid + " usage=" + r.decoded.usageMode + " bits=" + r.bits + " " + debug);
                    return Result.ok(r.decoded.atid, r.decoded.usageMode, r.bits, "scanner_white_frame_grid", debug);
                }
                // Up to ten failure traces are kept for the final debug text, so the message stays
                // bounded.
                if (r.trace != null && invalid.size() < 10) invalid.add(c.name + ":" + r.trace);
                if (exceeded(t0, successWindowMs)) return exceededResult(t0, successWindowMs, "grid_loop attempts=" + totalTries + " invalid=" + invalid);
                // The cap of 2200 sampled origins is shared across all labels and variants. The
                // same check after the inner loop also stops the outer loop.
                if (totalTries >= 2200) break;
            }
            if (totalTries >= 2200) break;
        }
        return Result.fail("scanner_not_read labels=" + labels.size() + " tried=" + maxLabels + " attempts=" + totalTries + " invalid=" + invalid);
    }

    /**
     * Builds candidate scales from the label's size and from its dark code box. For each scale it
     * builds ordered lists of code origins and samples every origin until one yields bits that
     * pass decodeBits. The returned trace describes either the winning sample or the last rejected
     * one.
     */
    private static DecodeResultWithTrace decodeFixedLabelWithVirtualGrid(GrayImage img, Rect label, String candidateName, long t0, long successWindowMs, int startedAttempts) {
        int attempts = startedAttempts;
        String lastTrace = "no_grid";
        // An Otsu threshold over the whole label, clamped to 85..185, serves as the first
        // dark/light split.
        int thrBase = estimateDarkThreshold(img, label);
        // The dark box is searched only from 36% of the label height down to its bottom. For a
        // 24-px label that starts at top + round(8.64) = top + 9, and the search threshold is
        // capped at 150.
        Rect darkBBox = darkBBox(img, label, Math.min(thrBase, 150), label.top + (int) Math.round(label.height() * 0.36), label.bottom);

        List<Double> scales = new ArrayList<>();
        // Example: a 216x48 label gives 2.0 from both width and height. Each seed expands to 2.0,
        // 1.96, 2.04, 1.88, 2.12, 1.80 and 2.20, and deduplication keeps those seven once, because
        // the second identical set falls within 0.035.
        addScaleTight(scales, label.width() / BASE_LABEL_W);
        addScaleTight(scales, label.height() / BASE_LABEL_H);
        if (darkBBox != null) {
            addScaleTight(scales, darkBBox.width() / BASE_CODE_W);
            addScaleTight(scales, darkBBox.height() / BASE_CODE_H);
        }
        scales = uniqueScalesPreserveOrder(scales);

        for (double labelScale : scales) {
            // Only scales in 0.45..14 are sampled; the list order decides which scale is tried
            // first.
            if (labelScale < 0.45 || labelScale > 14.0) continue;
            // At scale 2 the code area is 196x22 px, with floors of 10x4 px for tiny scales.
            int codeW = Math.max(10, (int) Math.round(labelScale * BASE_CODE_W));
            int codeH = Math.max(4, (int) Math.round(labelScale * BASE_CODE_H));
            // A code area larger than the whole image cannot fit at any origin, so the scale is
            // skipped.
            if (codeW > img.w || codeH > img.h) continue;

            // The origin step is about a third of a unit: scale 2 gives round(0.67) = 1 px and
            // scale 6 gives 2 px.
            int stepOffset = Math.max(1, (int) Math.round(labelScale / 3.0));

            // Candidate code origins: x near the label's left margin or the dark code box,
            // y relative to the label's bottom and top edges and the dark code box.
            int baseRadiusX = Math.max(2, (int) Math.round(2.4 * labelScale));
            // The search radius grows with scale: scale 2 gives round(5.6) = 6, so the main
            // vertical guesses cover 13 positions at a 1-px step.
            int baseRadiusY = Math.max(2, (int) Math.round(2.8 * labelScale));
            List<Integer> xStarts = new ArrayList<>();
            // Example at scale 2 with label.left = 100: the base is 100 + round(9.6) = 110, and
            // radius 5 with step 1 gives 110, 109, 111, ... down to 105 and up to 115.
            addIntAroundStep(xStarts, label.left + (int) Math.round(4.8 * labelScale), baseRadiusX, stepOffset);
            addIntAroundStep(xStarts, label.left + (int) Math.round(5.0 * labelScale), Math.max(1, baseRadiusX / 2), stepOffset);
            addIntAroundStep(xStarts, label.left + (int) Math.round(4.0 * labelScale), Math.max(1, baseRadiusX / 2), stepOffset);
            addIntAroundStep(xStarts, label.left + (int) Math.round((BASE_BLOCK_W - 1.0) * labelScale), Math.max(1, baseRadiusX / 2), stepOffset);
            if (darkBBox != null) {
                // Further x guesses come from the dark box's left edge, shifted by +4 units, 0
                // units and -1 unit.
                addIntAroundStep(xStarts, darkBBox.left + (int) Math.round((BASE_BLOCK_W - BASE_CELL) * labelScale), Math.max(1, baseRadiusX / 2), stepOffset);
                addIntAroundStep(xStarts, darkBBox.left, Math.max(1, baseRadiusX / 2), stepOffset);
                addIntAroundStep(xStarts, darkBBox.left - (int) Math.round(BASE_GAP * labelScale), Math.max(1, baseRadiusX / 2), stepOffset);
            }
            // Deduplication keeps the first occurrence, so guesses added earlier are sampled
            // earlier.
            xStarts = uniqueIntsPreserveOrder(xStarts);

            List<Integer> yStarts = new ArrayList<>();
            // A 120x20 label has a ratio of 6, so it counts as projection-like even when it came
            // from a white component.
            boolean projectionLabel = (candidateName != null && candidateName.contains("projection")) || ((double) label.width() / Math.max(1, label.height())) >= 5.0;
            // Projection-like labels try code positions closer to the label baseline first.
            if (projectionLabel) {
                // This base puts the code top 10.5 units above the label's bottom edge.
                addIntAroundStep(yStarts, label.bottom - (int) Math.round((BASE_CODE_H - 0.5) * labelScale), baseRadiusY, stepOffset);
                if (darkBBox != null) addIntAroundStep(yStarts, darkBBox.top, Math.max(1, baseRadiusY / 2), stepOffset);
                addIntAroundStep(yStarts, label.bottom - (int) Math.round(11.5 * labelScale), Math.max(1, baseRadiusY / 2), stepOffset);
                addIntAroundStep(yStarts, label.bottom - (int) Math.round(9.5 * labelScale), Math.max(1, baseRadiusY / 2), stepOffset);
            }
            // A code top 15 units above the bottom of a 24-unit label is 9 units below the top,
            // matching the top-relative guess (label.top + 9) tried below.
            addIntAroundStep(yStarts, label.bottom - (int) Math.round((BASE_CODE_H + 4.0) * labelScale), baseRadiusY, stepOffset);
            addIntAroundStep(yStarts, label.bottom - (int) Math.round((BASE_CODE_H + 5.0) * labelScale), baseRadiusY, stepOffset);
            addIntAroundStep(yStarts, label.bottom - (int) Math.round((BASE_CODE_H + 3.0) * labelScale), Math.max(1, baseRadiusY / 2), stepOffset);
            // Positions relative to the detected top edge are tried after the baseline ones.
            addIntAroundStep(yStarts, label.top + (int) Math.round(8.0 * labelScale), baseRadiusY, stepOffset);
            addIntAroundStep(yStarts, label.top + (int) Math.round(9.0 * labelScale), Math.max(1, baseRadiusY / 2), stepOffset);
            if (darkBBox != null) {
                addIntAroundStep(yStarts, darkBBox.top, baseRadiusY, stepOffset);
                addIntAroundStep(yStarts, darkBBox.top - (int) Math.round(BASE_GAP * labelScale), baseRadiusY, stepOffset);
            }
            yStarts = uniqueIntsPreserveOrder(yStarts);

            // The y loop is outer, so every x guess is tried at one vertical position before the
            // next is taken.
            for (int y0 : yStarts) {
                for (int x0 : xStarts) {
                    if (exceeded(t0, successWindowMs)) return new DecodeResultWithTrace(null, null, "reader_exceeded_success_window", attempts);
                    // Origins that would put the code area outside the image are skipped and are
                    // not counted as attempts.
                    if (x0 < 0 || y0 < 0 || x0 + codeW > img.w || y0 + codeH > img.h) continue;
                    attempts++;
                    SampledBits sampled = sampleBits(img, x0, y0, labelScale, thrBase);
                    // A null sample means no threshold produced bits scoring at least 3.
                    if (sampled == null || sampled.bits == null) continue;
                    // The sample may only be plausible rather than decodable, so it is decoded
                    // again here.
                    DecodeResult d = decodeBits(sampled.bits);
                    String trace = String.format(Locale.US,
                            "x0=%d y0=%d s=%.2f thr=%d used_thr=%d dark_bbox=%s",
                            x0, y0, labelScale, thrBase, sampled.threshold, darkBBox == null ? "null" : rectText(darkBBox));
                    if (d != null) return new DecodeResultWithTrace(d, sampled.bits, trace, attempts);
                    // Only the most recent rejected sample is kept, together with its bits, for
                    // the failure trace.
                    lastTrace = trace + " bits=" + sampled.bits;
                }
            }
        }
        return new DecodeResultWithTrace(null, null, lastTrace, attempts);
    }

    /**
     * Collects 84 cell means in bit order. Blocks go left to right; within a block the three rows
     * go top to bottom, with the left cell before the right. Example at scale 2 (6-px cells, 8-px
     * pitch, 14-px blocks): block 3, row 1, right cell starts at (x0 + 42 + 8, y0 + 8).
     */
    private static SampledBits sampleBits(GrayImage img, int x0, int y0, double labelScale, int thrBase) {
        double cellPx = BASE_CELL * labelScale;
        double gapPx = BASE_GAP * labelScale;
        double blockPx = BASE_BLOCK_W * labelScale;
        double[] values = new double[TOTAL_BITS];
        int k = 0;
        for (int b = 0; b < BLOCK_COUNT; b++) {
            double bx = x0 + b * blockPx;
            for (int ry = 0; ry < 3; ry++) {
                for (int cx = 0; cx < 2; cx++) {
                    double ox = bx + cx * (cellPx + gapPx);
                    double oy = y0 + ry * (cellPx + gapPx);
                    values[k++] = cellMean(img, ox, oy, cellPx, cellPx);
                }
            }
        }
        List<Integer> thresholds = new ArrayList<>();
        // The label threshold is clamped to 80..190 here, and the largest-gap split between cell
        // means joins five fixed levels.
        thresholds.add(Math.max(80, Math.min(190, thrBase)));
        thresholds.add(gapThreshold(values));
        thresholds.add(120); thresholds.add(140); thresholds.add(150);
        thresholds.add(165); thresholds.add(180);
        // uniqueInts sorts its input, so thresholds are tried in ascending order whatever order
        // they were added in.
        thresholds = uniqueInts(thresholds);

        SampledBits best = null; int bestScore = -999;
        for (int thr : thresholds) {
            StringBuilder sb = new StringBuilder(TOTAL_BITS);
            // A cell at or below the threshold is dark and reads as 1.
            for (double v : values) sb.append(v <= thr ? '1' : '0');
            String bits = sb.toString();
            // The first threshold whose bits fully decode wins at once.
            if (decodeBits(bits) != null) return new SampledBits(bits, thr);
            int score = plausibilityScore(bits);
            // The strict comparison keeps the lowest threshold among equal scores.
            if (score > bestScore) { bestScore = score; best = new SampledBits(bits, thr); }
        }
        // The best score can reach 6 + 6 + 2 = 14; anything under 3 is treated as no usable
        // sample.
        if (best != null && bestScore >= 3) return best;
        return null;
    }

    /**
     * Rewards near-matching markers: each marker adds 6 minus its Hamming distance, and a usage
     * block ending in 00 adds 2. Example: a sync block one bit off, an exact end block and a valid
     * suffix score 5 + 6 + 2 = 13.
     */
    private static int plausibilityScore(String bits) {
        if (bits == null || bits.length() != TOTAL_BITS) return -999;
        String sync = bits.substring(0, BITS_PER_BLOCK);
        String end = bits.substring((BLOCK_COUNT - 1) * BITS_PER_BLOCK, BLOCK_COUNT * BITS_PER_BLOCK);
        int score = 0;
        score += Math.max(0, BITS_PER_BLOCK - hamming(sync, START_BITS));
        score += Math.max(0, BITS_PER_BLOCK - hamming(end, END_BITS));
        // The usage block is block 11, bits 66 to 71.
        String usageBits = bits.substring(11 * BITS_PER_BLOCK, 12 * BITS_PER_BLOCK);
        if (usageBits.endsWith("00")) score += 2;
        return score;
    }

    /**
     * Builds a white mask inside the focus region, repairs it, and turns its 8-connected
     * components and a projection band into candidates. Three geometry boxes are added as well.
     * The list is deduplicated on a coarse grid and sorted by score plus a name-based priority.
     */
    private static List<Candidate> findScannerWhiteLabels(GrayImage img, Rect roi) {
        roi = normalizedFocusRoi(roi, img.w, img.h);
        final int l = roi.left;
        final int r = roi.right;
        final int t = roi.top;
        final int b = roi.bottom;

        // Monitor scanner images usually have a very bright label next to the bracket.
        // Screen brightness and camera exposure vary, so the white threshold is derived from
        // the grayscale percentiles inside the scanner focus ROI rather than fixed.
        int[] hist = histogramForRoi(img, roi);
        // The floor of 1 keeps percentile from targeting zero pixels on an empty region.
        int total = Math.max(1, roi.width() * roi.height());
        int p50 = percentile(hist, total, 0.50);
        int p72 = percentile(hist, total, 0.72);
        int p86 = percentile(hist, total, 0.86);
        int p94 = percentile(hist, total, 0.94);

        // Low-contrast ROIs use a threshold based on p72 only.
        int whiteThr = clampInt(Math.min(p86 - 10, p72 + 8), 142, 202);
        // A spread below 36 counts as low contrast. Example: p50 = 150, p72 = 160, p94 = 170 gives
        // 20, so the threshold becomes 156, clamped to 135..190.
        if (p94 - p50 < 36) whiteThr = clampInt(p72 - 4, 135, 190);

        // The masks span the full image for simple indexing, but only pixels inside the region are
        // ever set.
        boolean[] base = new boolean[img.w * img.h];
        int baseCount = 0;
        for (int y = t; y < b; y++) {
            for (int x = l; x < r; x++) {
                int local = localMean3x3(img, x, y);
                // With a threshold of 188, a pixel whose 3x3 mean is 180 still counts as white if
                // its own value is at least 196.
                boolean ok = local >= whiteThr || (local >= whiteThr - 10 && img.gray(x, y) >= whiteThr + 8);
                if (ok) { base[y * img.w + x] = true; baseCount++; }
            }
        }

        // One-neighbor closure repairs white labels cut by the rounded rectangle or outline.
        boolean[] white = new boolean[img.w * img.h];
        int whiteCount = 0;
        for (int y = t; y < b; y++) {
            for (int x = l; x < r; x++) {
                int pos = y * img.w + x;
                int near = countMask3x3(base, img.w, img.h, roi, x, y);
                // Neighbors are counted in the base mask rather than the repaired one, so one pass
                // gives a single-step closure that does not depend on scan order.
                boolean ok = base[pos] || near >= 4 || (near >= 3 && localMean3x3(img, x, y) >= whiteThr - 8);
                if (ok) { white[pos] = true; whiteCount++; }
            }
        }

        // Breadth-first flood fill over 8-connected white pixels, limited to the region; each
        // pixel is marked visited when queued, so it is enqueued at most once.
        boolean[] vis = new boolean[img.w * img.h];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        List<Candidate> out = new ArrayList<>();
        double rcx = (l + r) / 2.0;
        double rcy = (t + b) / 2.0;

        for (int y = t; y < b; y++) {
            for (int x = l; x < r; x++) {
                int pos = y * img.w + x;
                if (!white[pos] || vis[pos]) continue;
                vis[pos] = true; queue.clear(); queue.add(new int[]{x, y});
                int minX = x, minY = y, maxX = x, maxY = y, area = 0;
                // A component stops growing after 500000 dequeued pixels, and its box then covers
                // only the pixels reached so far.
                while (!queue.isEmpty() && area < 500000) {
                    int[] p = queue.removeFirst(); int px = p[0], py = p[1]; area++;
                    if (px < minX) minX = px; if (px > maxX) maxX = px; if (py < minY) minY = py; if (py > maxY) maxY = py;
                    for (int oy = -1; oy <= 1; oy++) for (int ox = -1; ox <= 1; ox++) {
                        if (ox == 0 && oy == 0) continue;
                        int nx = px + ox, ny = py + oy; if (nx < l || nx >= r || ny < t || ny >= b) continue;
                        int np = ny * img.w + nx; if (!white[np] || vis[np]) continue;
                        vis[np] = true; queue.add(new int[]{nx, ny});
                    }
                }
                addWhiteComponentCandidate(out, img, roi, minX, minY, maxX, maxY, area, rcx, rcy);
            }
        }

        // Projection candidate: infer the bright label as a row/column band of the white mask.
        Candidate projection = projectionCandidate(img, roi, white, rcx, rcy);
        // The 32000 bonus lifts the projection band above typical geometry fallbacks but keeps it
        // comparable to strong components.
        if (projection != null) out.add(new Candidate(projection.name, projection.box, projection.score + 32000));

        // Geometry fallback boxes near the center of the scanner focus ROI, with low scores.
        addFallbackFinderBoxForRoi(out, roi, img.w, img.h, 0.84, 0.50, 1000);
        addFallbackFinderBoxForRoi(out, roi, img.w, img.h, 0.94, 0.52, 900);
        addFallbackFinderBoxForRoi(out, roi, img.w, img.h, 1.00, 0.48, 800);

        List<Candidate> dedup = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Candidate c : out) {
            // Boxes are padded by 3 px and their corners bucketed to an 8-px grid. The first
            // candidate in each bucket wins, even if a later one scores higher.
            Rect n = expand(c.box, 3, img.w, img.h);
            String key = (n.left / 8) + ":" + (n.top / 8) + ":" + (n.right / 8) + ":" + (n.bottom / 8);
            if (seen.add(key)) dedup.add(new Candidate(c.name, n, c.score));
        }
        // Sorts in descending order of score plus priority, so white components (+300000) normally
        // outrank the projection band (+120000), which outranks the geometry boxes (+0).
        Collections.sort(dedup, (a, b2) -> Integer.compare(b2.score + candidatePriority(b2.name), a.score + candidatePriority(a.name)));
        Log.i(TAG, String.format(Locale.US, "SCANNER_WHITE_MONITOR_MASK roi=%s p50=%d p72=%d p86=%d p94=%d white_thr=%d base=%d repaired=%d projection=%s labels=%d candidates=%s",
                rectText(roi), p50, p72, p86, p94, whiteThr, baseCount, whiteCount,
                projection == null ? "none" : rectText(projection.box), dedup.size(), summarizeCandidates(dedup, Math.min(dedup.size(), 8))));
        return dedup;
    }


    /**
     * Formats up to max candidates for logs, and adds a count of the ones left out.
     */
    private static String summarizeCandidates(List<Candidate> labels, int max) {
        if (labels == null || labels.isEmpty() || max <= 0) return "[]";
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        int n = Math.min(labels.size(), max);
        for (int i = 0; i < n; i++) {
            Candidate c = labels.get(i);
            if (i > 0) sb.append("; ");
            sb.append(i).append(":").append(c.name)
              .append(" score=").append(c.score)
              .append(" box=").append(rectText(c.box))
              .append(" size=").append(c.box == null ? "null" : (c.box.width() + "x" + c.box.height()));
        }
        if (labels.size() > n) sb.append("; ...+").append(labels.size() - n);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Matches on name substrings: "scanner_monitor_white_label" contains monitor_white, while the
     * projection candidate's name contains only projection.
     */
    private static int candidatePriority(String name) {
        if (name == null) return 0;
        if (name.contains("monitor_white")) return 300000;
        if (name.contains("projection")) return 120000;
        return 0;
    }

    /**
     * Turns one white component into a scored candidate, or drops it when it fails the size,
     * aspect, region-size or dark-content tests.
     */
    private static void addWhiteComponentCandidate(List<Candidate> out, GrayImage img, Rect roi, int minX, int minY, int maxX, int maxY, int area, double rcx, double rcy) {
        int w = maxX - minX + 1, h = maxY - minY + 1;
        // A component needs at least 120 pixels and a bounding box of at least 50x12.
        if (area < 120 || w < 50 || h < 12) return;
        double ratio = (double) w / Math.max(1, h);
        if (ratio < 1.9 || ratio > 9.5) return;
        // A component more than 8% larger than the region in either direction is rejected.
        if (w > roi.width() * 1.08 || h > roi.height() * 1.08) return; // not the local monitor label
        Rect box = new Rect(minX, minY, maxX + 1, maxY + 1);
        double fill = area / (double) Math.max(1, w * h);
        double dark = lowerBandDarkSupport(img, box);
        // Small components with almost no dark pixels in their lower band (under 1.2%) are
        // dropped; larger ones may stay.
        if (dark < 0.012 && area < 450) return;
        double cx = (minX + maxX) / 2.0, cy = (minY + maxY) / 2.0;
        // Distance from the region center is measured in image-normalized units, so a component
        // offset by 10% of the width loses 1600 points.
        double centerPenalty = Math.hypot((cx - rcx) / img.w, (cy - rcy) / img.h) * 16000.0;
        // Each unit of aspect ratio away from 4.1 costs 720 points; a ratio of 4.5 costs 288.
        double shapePenalty = Math.abs(ratio - 4.1) * 720.0;
        // Dark support dominates the score: 20% dark lower band adds 13000, while a 200x48 box
        // adds 4400 - 144 from width and height.
        int score = (int) Math.round(area + w * 22 - h * 3 + dark * 65000.0 + fill * 1200.0 - centerPenalty - shapePenalty);
        out.add(new Candidate("scanner_monitor_white_label", box, score));
    }

    /**
     * Finds the longest band of rows whose white count reaches 18% of the region width, bridging
     * gaps of up to two rows. Within that band it finds the longest run of columns reaching 22% of
     * the band height, bridging gaps of up to four columns, and scores the resulting box.
     */
    private static Candidate projectionCandidate(GrayImage img, Rect roi, boolean[] white, double rcx, double rcy) {
        int rw = roi.width(), rh = roi.height();
        if (rw <= 0 || rh <= 0) return null;
        int[] rows = new int[rh]; int[] cols = new int[rw];
        for (int y = roi.top; y < roi.bottom; y++) {
            for (int x = roi.left; x < roi.right; x++) {
                if (white[y * img.w + x]) { rows[y - roi.top]++; cols[x - roi.left]++; }
            }
        }
        // Example: a 400-px-wide region needs at least 72 white pixels per row, with a floor of
        // 10.
        int rowThr = Math.max(10, (int) Math.round(rw * 0.18));
        int bestTop = -1, bestBottom = -1, start = -1, gap = 0;
        for (int i = 0; i < rh; i++) {
            boolean on = rows[i] >= rowThr;
            if (on) { if (start < 0) start = i; gap = 0; }
            else if (start >= 0) {
                gap++;
                if (gap > 2) {
                    // With the last on-row at j and gap = i - j, this gives an exclusive end of j
                    // + 1.
                    int end = i - gap + 1;
                    // Only a strictly longer run replaces the best, so the earliest of equal runs
                    // is kept.
                    if (bestTop < 0 || end - start > bestBottom - bestTop) { bestTop = start; bestBottom = end; }
                    start = -1; gap = 0;
                }
            }
        }
        // A run still open at the bottom ends at rh, so up to two trailing off rows are included.
        if (start >= 0) {
            int end = rh;
            if (bestTop < 0 || end - start > bestBottom - bestTop) { bestTop = start; bestBottom = end; }
        }
        // Bands under 14 rows give no projection candidate.
        if (bestTop < 0 || bestBottom - bestTop < 14) return null;

        int y1 = roi.top + bestTop, y2 = roi.top + bestBottom;
        int h = Math.max(1, y2 - y1);
        int colThr = Math.max(6, (int) Math.round(h * 0.22));
        int bestLeft = -1, bestRight = -1; start = -1; gap = 0;
        for (int i = 0; i < rw; i++) {
            boolean on = cols[i] >= colThr;
            if (on) { if (start < 0) start = i; gap = 0; }
            else if (start >= 0) {
                gap++;
                if (gap > 4) {
                    int end = i - gap + 1;
                    if (bestLeft < 0 || end - start > bestRight - bestLeft) { bestLeft = start; bestRight = end; }
                    start = -1; gap = 0;
                }
            }
        }
        if (start >= 0) {
            int end = rw;
            if (bestLeft < 0 || end - start > bestRight - bestLeft) { bestLeft = start; bestRight = end; }
        }
        // A column run narrower than 60 px gives no candidate.
        if (bestLeft < 0 || bestRight - bestLeft < 60) return null;
        Rect box = new Rect(roi.left + bestLeft, y1, roi.left + bestRight, y2);
        double ratio = (double) box.width() / Math.max(1, box.height());
        if (ratio < 2.0 || ratio > 9.5) return null;
        double dark = lowerBandDarkSupport(img, box);
        double cx = (box.left + box.right) / 2.0, cy = (box.top + box.bottom) / 2.0;
        double penalty = Math.hypot((cx - rcx) / img.w, (cy - rcy) / img.h) * 12000.0;
        // Width dominates the geometric part of the score at 26 points per pixel, and dark support
        // adds up to 70000.
        int score = (int) Math.round(box.width() * 26 + box.height() * 6 + dark * 70000.0 - Math.abs(ratio - 4.1) * 650.0 - penalty);
        return new Candidate("scanner_monitor_projection_label", box, score);
    }

    /**
     * Returns the fraction of pixels in the box's lower part (from 42% of its height down) that
     * are at or below the box's Otsu threshold plus 14, capped at 165.
     */
    private static double lowerBandDarkSupport(GrayImage img, Rect box) {
        int thr = estimateDarkThreshold(img, box);
        int left = Math.max(0, box.left), right = Math.min(img.w, box.right);
        int top = Math.max(0, box.top + (int) Math.round(box.height() * 0.42));
        int bottom = Math.min(img.h, box.bottom);
        int dark = 0, area = 0;
        for (int y = top; y < bottom; y++) for (int x = left; x < right; x++) { area++; if (img.gray(x, y) <= Math.min(165, thr + 14)) dark++; }
        return area <= 0 ? 0.0 : (double) dark / area;
    }

    /**
     * Reads pixels with the clamped accessor, so every value falls within 0..255 and indexes the
     * 256 bins directly.
     */
    private static int[] histogramForRoi(GrayImage img, Rect roi) {
        int[] h = new int[256];
        for (int y = roi.top; y < roi.bottom; y++) for (int x = roi.left; x < roi.right; x++) h[img.gray(x, y)]++;
        return h;
    }

    /**
     * Returns the smallest gray level whose cumulative count reaches round(total × p), with a
     * minimum target of 1. If the histogram holds fewer pixels than the target, it returns 255.
     */
    private static int percentile(int[] hist, int total, double p) {
        int target = Math.max(1, (int) Math.round(total * p));
        int acc = 0;
        for (int v = 0; v < hist.length; v++) { acc += hist[v]; if (acc >= target) return v; }
        return 255;
    }

    /**
     * Pixels on the image border average only their in-image neighbors, for example four at a
     * corner.
     */
    private static int localMean3x3(GrayImage img, int x, int y) {
        int s = 0, c = 0;
        for (int yy = y - 1; yy <= y + 1; yy++) {
            if (yy < 0 || yy >= img.h) continue;
            for (int xx = x - 1; xx <= x + 1; xx++) {
                if (xx < 0 || xx >= img.w) continue;
                s += img.gray(xx, yy); c++;
            }
        }
        return c == 0 ? img.gray(x, y) : Math.round(s / (float) c);
    }

    /**
     * Counts set pixels in the 3x3 window, the center included, limited to both the region and the
     * image.
     */
    private static int countMask3x3(boolean[] mask, int w, int h, Rect roi, int x, int y) {
        int n = 0;
        for (int yy = y - 1; yy <= y + 1; yy++) {
            if (yy < roi.top || yy >= roi.bottom || yy < 0 || yy >= h) continue;
            for (int xx = x - 1; xx <= x + 1; xx++) {
                if (xx < roi.left || xx >= roi.right || xx < 0 || xx >= w) continue;
                if (mask[yy * w + xx]) n++;
            }
        }
        return n;
    }

    private static int clampInt(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /**
     * Example: a 400x120 region with width ratio 0.84 gives a width of 336 and a height of
     * round(81.95) = 82. That is under the cap round(103.2) = 103, and the box is centered at top
     * + 60.
     */
    private static void addFallbackFinderBoxForRoi(List<Candidate> out, Rect roi, int w, int h, double widthRatio, double cyRatio, int score) {
        int bw = Math.max(70, (int) Math.round(roi.width() * widthRatio));
        int bh = Math.max(18, (int) Math.round(bw / 4.1));
        bh = Math.min(bh, Math.max(18, (int) Math.round(roi.height() * 0.86)));
        int cx = (roi.left + roi.right) / 2;
        int cy = roi.top + (int) Math.round(roi.height() * cyRatio);
        Rect r = new Rect(cx - bw / 2, cy - bh / 2, cx + bw / 2, cy + bh / 2);
        out.add(new Candidate("finder_geometry_roi", clamp(r, w, h), score));
    }

    /**
     * Rejects missing or tiny focus rectangles by falling back to a fixed central region, and
     * otherwise returns the rectangle clamped to the image.
     */
    private static Rect normalizedFocusRoi(Rect roi, int w, int h) {
        if (roi == null || roi.width() <= 0 || roi.height() <= 0) {
            return new Rect((int) Math.round(w * 0.14), (int) Math.round(h * 0.30), (int) Math.round(w * 0.86), (int) Math.round(h * 0.72));
        }
        Rect r = clamp(roi, w, h);
        if (r.width() < 40 || r.height() < 14) {
            return new Rect((int) Math.round(w * 0.14), (int) Math.round(h * 0.30), (int) Math.round(w * 0.86), (int) Math.round(h * 0.72));
        }
        return r;
    }

    /**
     * Left and top are floored and right and bottom are ceiled, so the mapped rectangle covers the
     * whole source area. At a scale of 0.5, 101..301 maps to 50..151.
     */
    private static Rect scaleFocusRoi(Rect roiInOriginal, int origW, int origH, int curW, int curH) {
        if (roiInOriginal == null || origW <= 0 || origH <= 0 || curW <= 0 || curH <= 0) return null;
        double sx = (double) curW / origW;
        double sy = (double) curH / origH;
        Rect r = new Rect(
                (int) Math.floor(roiInOriginal.left * sx),
                (int) Math.floor(roiInOriginal.top * sy),
                (int) Math.ceil(roiInOriginal.right * sx),
                (int) Math.ceil(roiInOriginal.bottom * sy));
        return clamp(r, curW, curH);
    }

    private static void addFallbackFinderBox(List<Candidate> out, int w, int h, double cxRatio, double cyRatio, double widthRatio, double heightRatio, int score) {
        int bw = (int) Math.round(w * widthRatio), bh = (int) Math.round(h * heightRatio);
        int cx = (int) Math.round(w * cxRatio), cy = (int) Math.round(h * cyRatio);
        Rect r = new Rect(cx - bw / 2, cy - bh / 2, cx + bw / 2, cy + bh / 2);
        out.add(new Candidate("finder_geometry", clamp(r, w, h), score));
    }

    /**
     * Tries expansions of 0%, 2.5%, 5% and 8% of the box size per side, plus a 2% shrink, each
     * combined with no shift or a 2-px shift. Variants smaller than 70x18 after clamping, and
     * exact duplicates, are dropped.
     */
    private static List<Rect> labelVariants(Rect box, int w, int h) {
        List<Rect> out = new ArrayList<>(); Set<String> seen = new HashSet<>();
        double[] ex = new double[]{0.00, 0.025, 0.050, 0.080, -0.020};
        int[][] shifts = new int[][]{{0,0},{0,-2},{0,2},{-2,0},{2,0}};
        for (double e : ex) {
            int dx = (int) Math.round(box.width() * e), dy = (int) Math.round(box.height() * e);
            for (int[] sh : shifts) {
                Rect r = new Rect(box.left - dx + sh[0], box.top - dy + sh[1], box.right + dx + sh[0], box.bottom + dy + sh[1]);
                r = clamp(r, w, h);
                String key = r.left + ":" + r.top + ":" + r.right + ":" + r.bottom;
                if (r.width() >= 70 && r.height() >= 18 && seen.add(key)) out.add(r);
            }
        }
        return out;
    }

    /**
     * Returns the bounding box of pixels at or below thr within the given row range. Fewer than 8
     * such pixels yields null.
     */
    private static Rect darkBBox(GrayImage img, Rect box, int thr, int yStart, int yEnd) {
        int minX=Integer.MAX_VALUE,minY=Integer.MAX_VALUE,maxX=-1,maxY=-1,n=0;
        int left=Math.max(0,box.left), right=Math.min(img.w,box.right), top=Math.max(0,yStart), bottom=Math.min(img.h,yEnd);
        for (int y=top;y<bottom;y++) for (int x=left;x<right;x++) if (img.gray(x,y)<=thr) { if(x<minX)minX=x; if(x>maxX)maxX=x; if(y<minY)minY=y; if(y>maxY)maxY=y; n++; }
        if (n<8 || maxX<minX || maxY<minY) return null; return new Rect(minX,minY,maxX+1,maxY+1);
    }

    /**
     * An empty intersection with the image falls back to 150; otherwise the Otsu result is clamped
     * to 85..185.
     */
    private static int estimateDarkThreshold(GrayImage img, Rect r) {
        int[] h=new int[256]; int n=0; int left=Math.max(0,r.left), right=Math.min(img.w,r.right), top=Math.max(0,r.top), bottom=Math.min(img.h,r.bottom);
        for(int y=top;y<bottom;y++) for(int x=left;x<right;x++){h[img.gray(x,y)]++;n++;}
        if(n==0) return 150; int thr=otsu(h,n); return Math.max(85,Math.min(185,thr));
    }

    /**
     * Picks the level that maximizes wB × wF × (mB − mF)², where the threshold is the last level
     * in the dark class. A single-level histogram reaches wF = 0 at once and keeps the default of
     * 140.
     */
    private static int otsu(int[] h,int n){long sum=0;for(int i=0;i<256;i++)sum+=i*(long)h[i];long sumB=0;int wB=0;double max=-1;int t=140;for(int i=0;i<256;i++){wB+=h[i];if(wB==0)continue;int wF=n-wB;if(wF==0)break;sumB+=i*(long)h[i];double mB=sumB/(double)wB;double mF=(sum-sumB)/(double)wF;double between=(double)wB*wF*(mB-mF)*(mB-mF);if(between>max){max=between;t=i;}}return t;}

    /**
     * Averages only the inner 18%..82% of the cell to avoid edge blur. A 6-px cell at x = 10 uses
     * columns 12 and 13. If that inner range is empty, the single center pixel is used; if no
     * pixel is read, 255 is returned, which is treated as light.
     */
    private static double cellMean(GrayImage img,double ox,double oy,double cw,double ch){int x1=Math.max(0,(int)Math.ceil(ox+cw*0.18)),x2=Math.min(img.w,(int)Math.floor(ox+cw*0.82)),y1=Math.max(0,(int)Math.ceil(oy+ch*0.18)),y2=Math.min(img.h,(int)Math.floor(oy+ch*0.82));if(x2<=x1){x1=Math.max(0,Math.min(img.w-1,(int)Math.round(ox+cw/2)));x2=Math.min(img.w,x1+1);}if(y2<=y1){y1=Math.max(0,Math.min(img.h-1,(int)Math.round(oy+ch/2)));y2=Math.min(img.h,y1+1);}long s=0;int c=0;for(int y=y1;y<y2;y++)for(int x=x1;x<x2;x++){s+=img.gray(x,y);c++;}return c==0?255.0:s/(double)c;}

    /**
     * Splits at the midpoint of the widest gap between sorted cell means, clamped to 80..210. With
     * fewer than two values it returns 150.
     */
    private static int gapThreshold(double[] v){double[] s=v.clone();Arrays.sort(s);double bestGap=-1;int bestC=150;for(int i=0;i<s.length-1;i++){double g=s[i+1]-s[i];if(g>bestGap){bestGap=g;bestC=(int)Math.round((s[i]+s[i+1])/2.0);}}return Math.max(80,Math.min(210,bestC));}

    /**
     * Accepts bits only when the sync block, end block, 00 usage suffix and checksum all match. It
     * then maps blocks 1..10 through the alphabet and the upper four usage bits to a mode name.
     */
    private static DecodeResult decodeBits(String bits){
        if(bits==null||bits.length()!=TOTAL_BITS)return null;
        String[] blocks=new String[BLOCK_COUNT]; for(int i=0;i<BLOCK_COUNT;i++)blocks[i]=bits.substring(i*BITS_PER_BLOCK,i*BITS_PER_BLOCK+BITS_PER_BLOCK);
        if(!START_BITS.equals(blocks[0]))return null; if(!END_BITS.equals(blocks[13]))return null; String usage=blocks[11]; if(!usage.endsWith("00"))return null;
        String expected=computeCheck(blocks); if(!expected.equals(blocks[12]))return null;
        // Any ID block worth 36 or more fails the whole decode.
        StringBuilder atid=new StringBuilder(); for(int i=1;i<=10;i++){int v=Integer.parseInt(blocks[i],2); if(v<0||v>=ALPHABET.length())return null; atid.append(ALPHABET.charAt(v));}
        return new DecodeResult(atid.toString(), usageMode(usage.substring(0,4)));
    }
    /**
     * The running sum is masked to 6 bits, so blocks summing to 70 give 6, formatted as "000110".
     */
    private static String computeCheck(String[] blocks){int sum=0;for(int i=1;i<=11;i++)sum=(sum+Integer.parseInt(blocks[i],2))&63;return String.format(Locale.US,"%6s",Integer.toBinaryString(sum)).replace(' ','0');}

    /**
     * Codes 1000 to 1111 fall through to STANDARD.
     */
    private static String usageMode(String b){switch(b){case "0000":return "STANDARD";case "0001":return "REUSE_ALLOWED";case "0010":return "REUSE_RESTRICTED";case "0011":return "REUSE_PROHIBITED";case "0100":return "PLATFORM_ONLY";case "0101":return "CAMPAIGN_LIMITED";case "0110":return "OWNER_APPROVAL_REQUIRED";case "0111":return "EXPIRED_OR_ARCHIVED";default:return "STANDARD";}}

    /**
     * Each seed scale adds seven candidates at ±2%, ±6% and ±10% around it; non-finite or
     * out-of-range seeds add nothing.
     */
    private static void addScaleTight(List<Double> out,double s){if(Double.isNaN(s)||Double.isInfinite(s)||s<0.35||s>14.0)return;double[] seeds=new double[]{1.00,0.98,1.02,0.94,1.06,0.90,1.10};for(double m:seeds)out.add(s*m);}

    /**
     * Drops any scale within 0.035 of one already kept, comparing against the whole kept list.
     */
    private static List<Double> uniqueScalesPreserveOrder(List<Double> in){List<Double> out=new ArrayList<>();for(double v:in){if(Double.isNaN(v)||Double.isInfinite(v)||v<0.35||v>14.0)continue;boolean dup=false;for(double e:out)if(Math.abs(v-e)<=0.035){dup=true;break;}if(!dup)out.add(v);}return out;}
    /**
     * Emits the base first, then ±step pairs out to radius; base 110, radius 5, step 2 gives 110,
     * 108, 112, 106, 114.
     */
    private static void addIntAroundStep(List<Integer> out,int base,int radius,int step){int st=Math.max(1,step);out.add(base);for(int d=st;d<=radius;d+=st){out.add(base-d);out.add(base+d);}}
    private static List<Integer> uniqueIntsPreserveOrder(List<Integer> in){List<Integer> out=new ArrayList<>();Set<Integer> seen=new HashSet<>();for(Integer v:in)if(v!=null&&seen.add(v))out.add(v);return out;}
    /**
     * Sorts the given list in place before removing adjacent duplicates.
     */
    private static List<Integer> uniqueInts(List<Integer> in){Collections.sort(in);List<Integer> out=new ArrayList<>();Integer last=null;for(Integer v:in){if(last==null||!last.equals(v))out.add(v);last=v;}return out;}
    /**
     * Grows the box by pad on every side while keeping it inside the image.
     */
    private static Rect expand(Rect r,int pad,int w,int h){return new Rect(Math.max(0,r.left-pad),Math.max(0,r.top-pad),Math.min(w,r.right+pad),Math.min(h,r.bottom+pad));}
    private static Rect clamp(Rect r,int w,int h){return new Rect(Math.max(0,r.left),Math.max(0,r.top),Math.min(w,r.right),Math.min(h,r.bottom));}


    /**
     * Reaching the limit exactly counts as exceeded.
     */
    private static boolean exceeded(long t0, long limitMs) {
        return limitMs > 0 && (System.currentTimeMillis() - t0) >= limitMs;
    }

    /**
     * Logs and returns a failure whose debug text names the stage where time ran out.
     */
    private static Result exceededResult(long t0, long limitMs, String stage) {
        long elapsed = System.currentTimeMillis() - t0;
        String debug = "reader_exceeded_success_window phase=" + stage + " elapsed_ms=" + elapsed + " window_ms=" + limitMs;
        Log.i(TAG, "SIGN_READ_FAIL " + debug);
        return Result.fail(debug);
    }

    /**
     * Example: 4000x3000 scales by 0.55 to 2200x1650 with filtering; bitmaps up to 2200 px are
     * returned unchanged.
     */
    private static Bitmap prepareBitmap(Bitmap src){int w=src.getWidth(),h=src.getHeight(),m=Math.max(w,h);if(m<=2200)return src;double s=2200.0/m;return Bitmap.createScaledBitmap(src,Math.max(1,(int)Math.round(w*s)),Math.max(1,(int)Math.round(h*s)),true);}
    /**
     * toGray converts ARGB pixels to luminance with weights 0.299, 0.587 and 0.114, ignoring
     * alpha. hamming on the same line counts differing positions plus any length difference.
     */
    private static GrayImage toGray(Bitmap b){int w=b.getWidth(),h=b.getHeight();int[] px=new int[w*h];b.getPixels(px,0,w,0,0,w,h);int[] g=new int[w*h];for(int i=0;i<px.length;i++){int p=px[i];int r=Color.red(p),gg=Color.green(p),bb=Color.blue(p);g[i]=(int)Math.round(r*0.299+gg*0.587+bb*0.114);}return new GrayImage(w,h,g);}    private static int hamming(String a,String b){int d=0;for(int i=0;i<Math.min(a.length(),b.length());i++)if(a.charAt(i)!=b.charAt(i))d++;d+=Math.abs(a.length()-b.length());return d;}

    /**
     * Formats a rectangle as [left,top,right,bottom] for logs and dedup traces.
     */
    private static String rectText(Rect r){return "["+r.left+","+r.top+","+r.right+","+r.bottom+"]";}

    /**
     * gray clamps coordinates to the nearest edge pixel, so reads outside the image return border
     * values instead of throwing.
     */
    private static final class GrayImage{final int w,h;final int[] g;GrayImage(int w,int h,int[] g){this.w=w;this.h=h;this.g=g;}int gray(int x,int y){if(x<0)x=0;if(y<0)y=0;if(x>=w)x=w-1;if(y>=h)y=h-1;return g[y*w+x];}}
    /**
     * Score is the raw candidate score; the name-based priority is added only when sorting.
     */
    private static final class Candidate{final String name;final Rect box;final int score;Candidate(String n,Rect b,int s){name=n;box=b;score=s;}}
    /**
     * attempts is the running total across all labels, not the count for this label alone;
     * DecodeResult on the same line holds the decoded ID and usage name.
     */
    private static final class DecodeResultWithTrace{final DecodeResult decoded;final String bits,trace;final int attempts;DecodeResultWithTrace(DecodeResult d,String b,String t,int a){decoded=d;bits=b;trace=t;attempts=a;}}    private static final class DecodeResult{final String atid,usageMode;DecodeResult(String a,String u){atid=a;usageMode=u;}}
    /**
     * Keeps the threshold that produced the bits so traces can report it.
     */
    private static final class SampledBits{final String bits;final int threshold;SampledBits(String b,int t){bits=b;threshold=t;}}
}
