/*
 * Reads an 84-bit code printed inside a white label in a photo. The bitmap is shrunk to at most
 * 2200 px on its long side and turned into grayscale. White, wide regions inside a focus rectangle
 * are then ranked as label candidates. For each candidate, the reader tries box variants, scales
 * and grid origins; it samples 84 cell means, thresholds them, and accepts the first bit string
 * that passes strict frame, zone and checksum checks. All methods are static, and one read threads
 * only its start time, time budget and a running attempt count through the nested searches.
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
 * ShotIQ Marketplace SCode Reader.
 *
 * Offline fixed-grid reader: finds white label candidates inside the focus ROI,
 * then samples a virtual 14-block bit grid inside each label and decodes it.
 */
public final class MarketplaceSignReader {
    /**
     * Log tag used by every log line here, so all reader diagnostics can be filtered together.
     */
    private static final String TAG = "SHOTIQ_SIGN";

    // Default ceiling for reader attempts per frame (ms). 0=unlimited.
    private static final long DEFAULT_SUCCESS_WINDOW_MS = 2500L;

    // SCode bit layout used by fixed geometry grid.
    private static final int BITS_PER_BLOCK = 6;
    /**
     * The bit string is 14 blocks of 6 bits, read by decodeBits as: block 0 start pattern, blocks
     * 1 to 10 ID characters, block 11 zone, block 12 check, block 13 end pattern.
     */
    private static final int BLOCK_COUNT = 14;
    private static final int TOTAL_BITS = BITS_PER_BLOCK * BLOCK_COUNT; // 84
    /**
     * Block 0 must equal this exactly for a decode, while plausibilityScore also gives partial
     * credit for near matches by Hamming distance.
     */
    private static final String START_BITS = "111000";
    /**
     * Block 13 (bits 78 to 83) must equal this; it is the mirror of the start pattern.
     */
    private static final String END_BITS = "000111";

    /**
     * Each ID block is a 6-bit value 0 to 63 used as an index here, and any value of 36 or more
     * rejects the whole bit string.
     */
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    // Normalized base geometry.
    private static final double BASE_CELL = 3.0;
    /**
     * Geometry is in abstract units, and a scale converts units to pixels; each block holds a 2x3
     * grid of 3-unit cells separated by 1-unit gaps.
     */
    private static final double BASE_GAP = 1.0;
    /**
     * Two cells plus one gap make exactly 7 units, so in sampleBits the right column of one block
     * ends where the next block begins.
     */
    private static final double BASE_BLOCK_W = 7.0;
    private static final double BASE_CODE_W = BASE_BLOCK_W * BLOCK_COUNT; // 98
    /**
     * Three cell rows plus two gaps give a code height of 11 units.
     */
    private static final double BASE_CODE_H = BASE_CELL * 3.0 + BASE_GAP * 2.0; // 11
    /**
     * The label box is the code plus margins; dividing a detected label's width or height by these
     * values gives a first scale guess.
     */
    private static final double BASE_LABEL_W = BASE_CODE_W + 10.0;
    private static final double BASE_LABEL_H = BASE_CODE_H + 13.0;

    /**
     * Holds only static members and is never instantiated.
     */
    private MarketplaceSignReader() {}

    /**
     * Immutable outcome of one read; on failure only debug is set and every other field is null.
     */
    public static final class Result {
        public final boolean success;
        public final String atid;
        /**
         * One of the fixed names produced by usageMode from the first four zone bits.
         */
        public final String usageMode;
        /**
         * The 84-character '0'/'1' string that decoded, with '1' meaning a dark cell.
         */
        public final String bits;
        /**
         * Only the success path sets this, and it always uses the literal
         * "scanner_white_frame_grid".
         */
        public final String source;
        /**
         * Human-readable trace with phase, label, geometry and timing, meant for logs.
         */
        public final String debug;

        private Result(boolean success, String atid, String usageMode, String bits, String source, String debug) {
            this.success = success;
            this.atid = atid;
            this.usageMode = usageMode;
            this.bits = bits;
            this.source = source;
            this.debug = debug;
        }

        public static Result fail(String debug) {
            return new Result(false, null, null, null, null, debug);
        }

        public static Result ok(String atid, String usage, String bits, String source, String debug) {
            return new Result(true, atid, usage, bits, source, debug);
        }
    }

    /**
     * Uses the 2500 ms default window and no focus rectangle, so normalizedFocusRoi later falls
     * back to the central band of the image.
     */
    public static Result read(Bitmap original) {
        return read(original, DEFAULT_SUCCESS_WINDOW_MS, null);
    }

    /**
     * A budget of zero or less disables every time check, because exceeded only fires for positive
     * budgets.
     */
    public static Result read(Bitmap original, long timeBudgetMs) {
        return read(original, timeBudgetMs, null);
    }

    /**
     * Runs the pipeline in order: prepare, map the ROI, convert to grayscale, then do the
     * scanner-centered search. The time budget is checked between phases and inside the search
     * loops.
     */
    public static Result read(Bitmap original, long timeBudgetMs, Rect focusRoiInOriginal) {
        logBuildMarker();
        // Rejected before the clock starts, so an empty bitmap never reports a timeout.
        if (original == null || original.getWidth() <= 0 || original.getHeight() <= 0) {
            return Result.fail("bitmap_empty");
        }
        long started = System.currentTimeMillis();

        // May return the original bitmap unchanged when it is already small enough; all later
        // coordinates refer to this possibly smaller image.
        Bitmap src = prepareBitmap(original);
        if (exceeded(started, timeBudgetMs)) return exceededResult(started, timeBudgetMs, "prepare_bitmap");
        // Maps the caller's rectangle from original pixels to src pixels using floor on the near
        // edges and ceil on the far edges. For a 4400 to 2200 reduction, left 1001 becomes 500 and
        // right 3001 becomes 1501, so rounding only widens the box.
        Rect focusRoi = scaleFocusRoi(focusRoiInOriginal, original.getWidth(), original.getHeight(),
                src.getWidth(), src.getHeight());
        GrayImage gray = toGray(src);
        if (exceeded(started, timeBudgetMs)) return exceededResult(started, timeBudgetMs, "to_gray");

        // Run only the scanner-centered fixed grid path.
        Result scannerCentered = readScannerCentered(gray, focusRoi, started, timeBudgetMs);
        // Success returns at once, even if the window has just run out, because the time check
        // comes after this line.
        if (scannerCentered != null && scannerCentered.success) return scannerCentered;
        // After a failed search, an exhausted budget is reported as a timeout in place of the
        // search's own failure text.
        if (exceeded(started, timeBudgetMs)) return exceededResult(started, timeBudgetMs, "scanner_centered");

        String debug = scannerCentered == null ? "scanner_centered_null" : scannerCentered.debug;
        Log.i(TAG, "SIGN_READ_FAIL " + debug);
        return Result.fail(debug);
    }

    private static void logBuildMarker() {
        // Fixed identification string logged at the start of every read, so logs show which reader
        // logic produced them.
        Log.i(TAG, "SCODE_READER_BUILD marketplace-r018 projection-first r056b-base active");
    }

    /**
     * A ranked label box; its name also steers later steps, giving a sort priority and the
     * projection-style y origins in the grid search.
     */
    private static final class Candidate {
        final String name;
        final Rect box;
        /**
         * Raw heuristic score before the name priority is added; it is only compared, never
         * bounded.
         */
        final int score;

        Candidate(String name, Rect box, int score) {
            this.name = name;
            this.box = box;
            this.score = score;
        }
    }

    /**
     * Bits chosen by sampleBits together with the threshold that produced them, kept for the debug
     * trace.
     */
    private static final class SampledBits {
        final String bits;
        final int threshold;

        SampledBits(String bits, int threshold) {
            this.bits = bits;
            this.threshold = threshold;
        }
    }

    private static final class DecodeResult {
        final String atid;
        final String usageMode;

        DecodeResult(String atid, String usageMode) {
            this.atid = atid;
            this.usageMode = usageMode;
        }
    }

    /**
     * Outcome of searching one label box; decoded is null on failure, and trace then holds the
     * last failing sample or the timeout marker.
     */
    private static final class DecodeResultWithTrace {
        final DecodeResult decoded;
        final String bits;
        final String trace;
        /**
         * Running total that includes the count passed in, so the caller can thread one attempt
         * counter through all labels and variants.
         */
        final int attempts;

        DecodeResultWithTrace(DecodeResult decoded, String bits, String trace, int attempts) {
            this.decoded = decoded;
            this.bits = bits;
            this.trace = trace;
            this.attempts = attempts;
        }
    }

    // Fixed-grid reader. Strict raw decode only; no error correction.
    private static Result readScannerCentered(GrayImage gray, Rect focusRoi, long started, long timeBudgetMs) {
        // Applies the same fallback as findScannerWhiteLabels, so the ROI logged here matches the
        // one used for candidate search.
        Rect effectiveFocus = normalizedFocusRoi(focusRoi, gray.w, gray.h);
        Log.i(TAG, "SCANNER_FOCUS_ROI image=" + gray.w + "x" + gray.h
                + " roi=" + rectText(effectiveFocus)
                + " roi_size=" + effectiveFocus.width() + "x" + effectiveFocus.height());

        // The list comes back sorted best first by score plus name priority.
        List<Candidate> labels = findScannerWhiteLabels(gray, effectiveFocus);
        if (labels.isEmpty()) {
            return Result.fail("scanner_no_white_label"
                    + " focus_roi=" + rectText(effectiveFocus)
                    + " image=" + gray.w + "x" + gray.h);
        }

        // Caps the search at the eight best candidates to bound run time.
        int maxLabels = Math.min(labels.size(), 8);
        Log.i(TAG, "SCANNER_LABEL_TRY_PLAN labels=" + labels.size()
                + " max_try=" + maxLabels
                + " candidates=" + summarizeCandidates(labels, maxLabels));

        // Counts grid origins actually sampled across all labels. The 2200 cap is checked only
        // after each variant finishes, so one variant's inner search can push the total past 2200.
        int totalAttempts = 0;
        List<String> failTrace = new ArrayList<>();
        for (int idx = 0; idx < maxLabels; idx++) {
            if (exceeded(started, timeBudgetMs)) return exceededResult(started, timeBudgetMs, "label_loop attempts=" + totalAttempts);
            Candidate c = labels.get(idx);
            // Up to 25 expanded, shrunk or shifted copies of the box, starting with the box as
            // found.
            List<Rect> variants = labelVariants(c.box, gray.w, gray.h);
            for (int vi = 0; vi < variants.size(); vi++) {
                Rect variant = variants.get(vi);
                DecodeResultWithTrace got = decodeFixedLabelWithVirtualGrid(gray, variant, c.name, started, timeBudgetMs, totalAttempts);
                // Taken from the result because the decoder continued counting from totalAttempts.
                totalAttempts = got.attempts;
                if (got.decoded != null) {
                    String dbg = String.format(Locale.US,
                            "phase=scanner_white_frame_grid label=%s variant=%d score=%d box=%s %s attempts=%d elapsed_ms=%d",
                            c.name, vi, c.score, rectText(variant), got.trace, totalAttempts,
                            System.currentTimeMillis() - started);
                    Log.i(TAG, "SIGN_READ_OK atid=" + got.decoded.atid + " usage=" + got.decoded.usageMode + " bits=" + got.bits + " " + dbg);
                    return Result.ok(got.decoded.atid, got.decoded.usageMode, got.bits, "scanner_white_frame_grid", dbg);
                }
                // Keeps at most ten failure traces so the final debug string stays bounded.
                if (got.trace != null && failTrace.size() < 10) failTrace.add(c.name + ":" + got.trace);
                // When the decoder stopped for the timeout, this check fires too and reports the
                // loop phase.
                if (exceeded(started, timeBudgetMs)) return exceededResult(started, timeBudgetMs, "grid_loop attempts=" + totalAttempts + " invalid=" + failTrace);
                if (totalAttempts >= 2200) break;
            }
            if (totalAttempts >= 2200) break;
        }

        return Result.fail("scanner_not_read labels=" + labels.size()
                + " tried=" + maxLabels
                + " attempts=" + totalAttempts
                + " invalid=" + failTrace);
    }

    /**
     * Searches one label box with a set of scales and, for each scale, a set of grid origins. It
     * samples bits at every origin that fits inside the image and returns on the first decode.
     */
    private static DecodeResultWithTrace decodeFixedLabelWithVirtualGrid(GrayImage gray, Rect label, String candidateName,
                                                                         long started, long timeBudgetMs,
                                                                         int initialAttempts) {
        int attempts = initialAttempts;
        // Otsu threshold over the whole label, clamped to 85 to 185; it is shared by the dark box
        // and every sample of this label.
        int thr = estimateDarkThreshold(gray, label);
        // Bounding box of pixels at or below min(thr, 150) in the label's lower part, starting 36%
        // down from its top. It is null when fewer than 8 pixels are that dark, and it then adds
        // no scale guesses or origins.
        Rect darkLabel = darkBBox(gray, label, Math.min(thr, 150), label.top + (int) Math.round(label.height() * 0.36), label.bottom);
        List<Double> scales = new ArrayList<>();
        // Scale from label width with 2 px trimmed on each side; for a 220 px wide label this
        // gives (220 - 4) / 108 = 2.0 pixels per unit.
        scales.add((label.width() - 4.0) / BASE_LABEL_W);
        // Height guesses go in unfiltered here; uniqueScalesPreserveOrder later drops any that
        // fall outside 0.35 to 14.
        scales.add((label.height() - 4.0) / 35.0);
        // Each tight guess adds its base value plus six variants within 10%, so small size errors
        // in the detected box are covered.
        addScaleTight(scales, label.width() / BASE_LABEL_W);
        addScaleTight(scales, label.height() / BASE_LABEL_H);
        if (darkLabel != null) {
            // When found, the dark region is taken to be the code itself, so it is compared with
            // code units, not label units.
            addScaleTight(scales, darkLabel.width() / BASE_CODE_W);
            addScaleTight(scales, darkLabel.height() / BASE_CODE_H);
        }
        // Merges scales within 0.035 of an earlier one, keeping list order so the raw guesses are
        // tried first.
        List<Double> uniqScales = uniqueScalesPreserveOrder(scales);

        String lastTrace = "no_grid";
        for (double scale : uniqScales) {
            // Narrower than the dedupe filter, so scales from 0.35 up to 0.45 survive the dedupe
            // but are skipped here.
            if (scale < 0.45 || scale > 14.0) continue;
            // Pixel size of the code at this scale; at scale 2.0 it is 196 x 22.
            int codeW = Math.max(10, (int) Math.round(BASE_CODE_W * scale));
            int codeH = Math.max(4, (int) Math.round(BASE_CODE_H * scale));
            if (codeW > gray.w || codeH > gray.h) continue;
            // Origins are spaced about one third of a unit apart: scale 2.0 gives a stride of 1
            // px, and scale 6.0 gives 2 px.
            int stride = Math.max(1, (int) Math.round(scale / 3.0));
            // Search half-widths grow with scale; at scale 2.0, xRadius is 5 and yRadius is 6.
            int xRadius = Math.max(2, (int) Math.round(2.4 * scale));
            int yRadius = Math.max(2, (int) Math.round(2.8 * scale));

            // Candidate grid origins around the expected left edge of the code.
            List<Integer> xStarts = new ArrayList<>();
            // Main x guess is 4.8 units in from the label's left edge. With left 100 and scale 2.0
            // it tries 110, then 109 and 111, and so on out to 105 and 115.
            addIntAroundStep(xStarts, label.left + (int) Math.round(4.8 * scale), xRadius, stride);
            addIntAroundStep(xStarts, label.left + (int) Math.round(scale * 5.0), Math.max(1, xRadius / 2), stride);
            addIntAroundStep(xStarts, label.left + (int) Math.round(scale * 4.0), Math.max(1, xRadius / 2), stride);
            addIntAroundStep(xStarts, label.left + (int) Math.round(6.0 * scale), Math.max(1, xRadius / 2), stride);
            if (darkLabel != null) {
                addIntAroundStep(xStarts, darkLabel.left + (int) Math.round(scale * 4.0), Math.max(1, xRadius / 2), stride);
                addIntAroundStep(xStarts, darkLabel.left, Math.max(1, xRadius / 2), stride);
                addIntAroundStep(xStarts, darkLabel.left - (int) Math.round(scale * 1.0), Math.max(1, xRadius / 2), stride);
            }
            // Overlapping ranges repeat many x values, so dedupe keeps each origin once while
            // preserving the order of first appearance.
            List<Integer> xStartList = uniqueIntsPreserveOrder(xStarts);

            List<Integer> yStarts = new ArrayList<>();
            // Because && binds tighter than ||, this is true when the name contains "projection"
            // or when the box is at least five times wider than tall.
            boolean projectionLike = candidateName != null && candidateName.contains("projection") || label.width() / (double) Math.max(1, label.height()) >= 5.0;
            if (projectionLike) {
                // Tight bands start with y origins anchored about 10.5 units above the bottom
                // edge, before the general guesses below.
                addIntAroundStep(yStarts, label.bottom - (int) Math.round(10.5 * scale), yRadius, stride);
                if (darkLabel != null) addIntAroundStep(yStarts, darkLabel.top, Math.max(1, yRadius / 2), stride);
                addIntAroundStep(yStarts, label.bottom - (int) Math.round(11.5 * scale), Math.max(1, yRadius / 2), stride);
                addIntAroundStep(yStarts, label.bottom - (int) Math.round(9.5 * scale), Math.max(1, yRadius / 2), stride);
            }
            // Guesses that apply to every label, anchored to both the bottom and the top edge.
            addIntAroundStep(yStarts, label.bottom - (int) Math.round(15.0 * scale), yRadius, stride);
            addIntAroundStep(yStarts, label.bottom - (int) Math.round(16.0 * scale), yRadius, stride);
            addIntAroundStep(yStarts, label.bottom - (int) Math.round(14.0 * scale), Math.max(1, yRadius / 2), stride);
            addIntAroundStep(yStarts, label.top + (int) Math.round(8.0 * scale), yRadius, stride);
            addIntAroundStep(yStarts, label.top + (int) Math.round(9.0 * scale), Math.max(1, yRadius / 2), stride);
            if (darkLabel != null) {
                addIntAroundStep(yStarts, darkLabel.top, yRadius, stride);
                addIntAroundStep(yStarts, darkLabel.top - (int) Math.round(scale * 1.0), yRadius, stride);
            }
            List<Integer> yStartList = uniqueIntsPreserveOrder(yStarts);

            // Rows are the outer loop, so every x origin is tried at one y before moving down; the
            // first decode wins.
            for (int y0 : yStartList) {
                for (int x0 : xStartList) {
                    if (exceeded(started, timeBudgetMs)) return new DecodeResultWithTrace(null, null, "reader_exceeded_success_window", attempts);
                    // Origins whose code box would leave the image are skipped without counting as
                    // attempts.
                    if (x0 < 0 || y0 < 0 || x0 + codeW > gray.w || y0 + codeH > gray.h) continue;
                    attempts++;
                    SampledBits sampled = sampleBits(gray, x0, y0, scale, thr);
                    // Null means no threshold decoded and even the most plausible string scored
                    // below 3.
                    if (sampled == null || sampled.bits == null) continue;
                    // sampleBits returns a decodable string whenever any threshold decodes, so a
                    // non-null result here means success.
                    DecodeResult decoded = decodeBits(sampled.bits);
                    String trace = String.format(Locale.US,
                            "x0=%d y0=%d s=%.2f thr=%d used_thr=%d dark_bbox=%s",
                            x0, y0, scale, thr, sampled.threshold, darkLabel == null ? "null" : rectText(darkLabel));
                    if (decoded != null) {
                        return new DecodeResultWithTrace(decoded, sampled.bits, trace, attempts);
                    }
                    // Only the most recent failure is kept, with its bits, for the caller's trace.
                    lastTrace = trace + " bits=" + sampled.bits;
                }
            }
        }
        return new DecodeResultWithTrace(null, null, lastTrace, attempts);
    }

    /**
     * Averages 84 cells laid out by the fixed geometry, then tries several thresholds on those
     * means to turn them into bits.
     */
    private static SampledBits sampleBits(GrayImage gray, int x0, int y0, double scale, int darkThr) {
        double cell = BASE_CELL * scale;
        double gap = BASE_GAP * scale;
        double block = BASE_BLOCK_W * scale;
        double[] means = new double[TOTAL_BITS];
        int i = 0;
        // Means are stored block by block and, within a block, row by row with left before right.
        // Bits 6k to 6k+5 are therefore block k's six cells read left to right, top to bottom.
        for (int blockIndex = 0; blockIndex < BLOCK_COUNT; blockIndex++) {
            double bx = x0 + block * blockIndex;
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 2; col++) {
                    double left = bx + col * (cell + gap);
                    double top = y0 + row * (cell + gap);
                    means[i++] = cellMean(gray, left, top, cell, cell);
                }
            }
        }

        // Try a small fixed set of thresholds; return the first one that decodes,
        // otherwise the most plausible bit string if it is plausible enough.
        List<Integer> fastThresholds = new ArrayList<>();
        // Label Otsu threshold clamped again to 80 to 190.
        fastThresholds.add(Math.max(80, Math.min(190, darkThr)));
        // Midpoint of the widest jump between sorted cell means, which splits dark from light
        // cells when they form two clusters.
        fastThresholds.add(gapThreshold(means));
        fastThresholds.add(120);
        fastThresholds.add(140);
        fastThresholds.add(150);
        fastThresholds.add(165);
        fastThresholds.add(180);
        // uniqueInts sorts, so thresholds are actually tried from lowest to highest, not in the
        // order added.
        fastThresholds = uniqueInts(fastThresholds);

        SampledBits bestPlausible = null;
        int bestPlausibility = -999;
        for (int threshold : fastThresholds) {
            StringBuilder sb = new StringBuilder(TOTAL_BITS);
            // A cell whose mean is at or below the threshold is dark and becomes '1'.
            for (double mean : means) sb.append(mean <= threshold ? '1' : '0');
            String bits = sb.toString();
            DecodeResult decoded = decodeBits(bits);
            if (decoded != null) return new SampledBits(bits, threshold);
            int plaus = plausibilityScore(bits);
            // Strictly greater keeps the lowest threshold among equally plausible strings, since
            // thresholds run in ascending order.
            if (plaus > bestPlausibility) {
                bestPlausibility = plaus;
                bestPlausible = new SampledBits(bits, threshold);
            }
        }
        // A bit string that did not decode is still returned when it scored 3 or more, such as a
        // start block with three matching bits; the caller logs it as a failed trace.
        if (bestPlausible != null && bestPlausibility >= 3) return bestPlausible;
        return null;
    }

    /**
     * Scores from 0 to 14: up to 6 each for start and end blocks closeness and 2 more when the
     * zone block ends in 00.
     */
    private static int plausibilityScore(String bits) {
        if (bits == null || bits.length() != TOTAL_BITS) return -999;
        String start = bits.substring(0, 6);
        String end = bits.substring(78, 84);
        int score = 0;
        score += Math.max(0, 6 - hamming(start, START_BITS));
        score += Math.max(0, 6 - hamming(end, END_BITS));
        // zone bit 00 check for normal geometry.
        if (bits.substring(66, 72).endsWith("00")) score += 2;
        return score;
    }

    /**
     * Builds a white mask inside the ROI and turns it into ranked label boxes from three sources:
     * connected white regions, one row and column projection band, and three fixed boxes around
     * the ROI centre.
     */
    private static List<Candidate> findScannerWhiteLabels(GrayImage gray, Rect focusRoi) {
        // Label candidates inside the focus ROI: white connected components,
        // a white projection band, and fixed fallback geometry boxes.
        Rect roi = normalizedFocusRoi(focusRoi, gray.w, gray.h);
        int roiL = roi.left, roiR = roi.right, roiT = roi.top, roiB = roi.bottom;
        // The histogram covers only ROI pixels, so the white threshold adapts to the scene in the
        // focus area.
        int[] hist = histogramForRoi(gray, roi);
        int total = Math.max(1, roi.width() * roi.height());
        int p50 = percentile(hist, total, 0.50);
        int p72 = percentile(hist, total, 0.72);
        int p86 = percentile(hist, total, 0.86);
        int p94 = percentile(hist, total, 0.94);
        // Example: p72 = 150 and p86 = 170 give min(160, 158) = 158, inside the 142 to 202 clamp.
        int whiteThr = clampInt(Math.min(p86 - 10, p72 + 8), 142, 202);
        // When the brightest and median levels differ by less than 36, the scene is treated as low
        // contrast and a lower threshold near p72 is used.
        if (p94 - p50 < 36) whiteThr = clampInt(p72 - 4, 135, 190);

        // Masks span the whole image for simple indexing, but only pixels inside the ROI are ever
        // set.
        boolean[] base = new boolean[gray.w * gray.h];
        int baseCount = 0;
        for (int y = roiT; y < roiB; y++) {
            for (int x = roiL; x < roiR; x++) {
                int m = localMean3x3(gray, x, y);
                // A pixel is white if its 3x3 mean reaches the threshold. It also counts if the
                // mean is at most 10 below the threshold and the pixel itself is at least 8 above
                // it.
                boolean ok = m >= whiteThr || (m >= whiteThr - 10 && gray.gray(x, y) >= whiteThr + 8);
                if (ok) { base[y * gray.w + x] = true; baseCount++; }
            }
        }

        // Fill low-contrast white-label payloads using 3x3 neighbour support.
        boolean[] white = new boolean[gray.w * gray.h];
        int whiteCount = 0;
        for (int y = roiT; y < roiB; y++) {
            for (int x = roiL; x < roiR; x++) {
                int idx = y * gray.w + x;
                int support = countMask3x3(base, gray.w, gray.h, roi, x, y);
                // In the support branch the pixel itself is not in base, so support counts only
                // its eight neighbours; four of them are enough on their own.
                boolean keep = base[idx] || support >= 4 || (support >= 3 && localMean3x3(gray, x, y) >= whiteThr - 8);
                if (keep) { white[idx] = true; whiteCount++; }
            }
        }

        boolean[] seen = new boolean[gray.w * gray.h];
        // Used with add and removeFirst, so the fill below runs as a first-in first-out queue
        // (breadth first).
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        List<Candidate> out = new ArrayList<>();
        double centerX = (roiL + roiR) / 2.0;
        double centerY = (roiT + roiB) / 2.0;

        for (int y = roiT; y < roiB; y++) {
            for (int x = roiL; x < roiR; x++) {
                int idx = y * gray.w + x;
                if (!white[idx] || seen[idx]) continue;
                // Pixels are marked when queued, not when popped, so none is queued twice.
                seen[idx] = true;
                stack.clear();
                stack.add(new int[]{x, y});
                int minX = x, maxX = x, minY = y, maxY = y, area = 0;
                // Growth stops at 500000 pixels. Pixels still queued then stay marked seen, so
                // they never start a component of their own.
                while (!stack.isEmpty() && area < 500000) {
                    int[] p = stack.removeFirst();
                    int px = p[0], py = p[1];
                    area++;
                    if (px < minX) minX = px;
                    if (px > maxX) maxX = px;
                    if (py < minY) minY = py;
                    if (py > maxY) maxY = py;
                    // Eight-connected neighbourhood, so diagonal contacts join regions.
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            if (dx == 0 && dy == 0) continue;
                            int nx = px + dx, ny = py + dy;
                            if (nx < roiL || nx >= roiR || ny < roiT || ny >= roiB) continue;
                            int ni = ny * gray.w + nx;
                            if (!white[ni] || seen[ni]) continue;
                            seen[ni] = true;
                            stack.add(new int[]{nx, ny});
                        }
                    }
                }
                addWhiteComponentCandidate(out, gray, roi, minX, minY, maxX, maxY, area, centerX, centerY);
            }
        }

        Candidate projection = projectionCandidate(gray, roi, white, centerX, centerY);
        // The projection box gets 32000 extra points on top of the priority it later receives from
        // its name.
        if (projection != null) out.add(new Candidate(projection.name, projection.box, projection.score + 32000));

        // Backup geometry candidates around the middle of the focus ROI.
        addFallbackFinderBoxForRoi(out, roi, gray.w, gray.h, 0.84, 0.50, 1000);
        addFallbackFinderBoxForRoi(out, roi, gray.w, gray.h, 0.94, 0.52, 900);
        addFallbackFinderBoxForRoi(out, roi, gray.w, gray.h, 1.00, 0.48, 800);

        List<Candidate> uniq = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        for (Candidate c : out) {
            // Boxes are padded by 3 px, and the dedupe key snaps edges to 8-pixel cells. The first
            // box added in each cell wins, before any sorting by score.
            Rect r = expand(c.box, 3, gray.w, gray.h);
            String key = (r.left / 8) + ":" + (r.top / 8) + ":" + (r.right / 8) + ":" + (r.bottom / 8);
            if (keys.add(key)) uniq.add(new Candidate(c.name, r, c.score));
        }
        // Sorts in descending order of score plus name priority; the sort is stable, so equal
        // totals keep their insertion order.
        Collections.sort(uniq, (a, b) -> Integer.compare(b.score + candidatePriority(b.name), a.score + candidatePriority(a.name)));
        Log.i(TAG, String.format(Locale.US,
                "SCANNER_WHITE_MONITOR_MASK roi=%s p50=%d p72=%d p86=%d p94=%d white_thr=%d base=%d repaired=%d projection=%s labels=%d candidates=%s",
                rectText(roi), p50, p72, p86, p94, whiteThr, baseCount, whiteCount,
                projection == null ? "none" : rectText(projection.box), uniq.size(),
                summarizeCandidates(uniq, Math.min(uniq.size(), 8))));
        return uniq;
    }


    /**
     * Formats up to max candidates as index, name, score, box and size, adding "...+N" when more
     * were left out.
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
     * White-component labels get 120000. Fallback boxes get 0, so they sort last unless their raw
     * scores are very high.
     */
    private static int candidatePriority(String name) {
        if (name == null) return 0;
        // Projection labels are tried first, then white-component labels.
        if (name.contains("monitor_white")) return 120000;
        if (name.contains("projection")) return 300000;
        return 0;
    }

    /**
     * Limits v to the range lo to hi inclusive.
     */
    private static int clampInt(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /**
     * Turns one connected white region into a candidate when its size, shape and dark content look
     * like a label, with a score favouring large, central, dense regions about 4.1 times wider
     * than tall.
     */
    private static void addWhiteComponentCandidate(List<Candidate> out, GrayImage gray, Rect roi,
                                                   int minX, int minY, int maxX, int maxY, int area,
                                                   double centerX, double centerY) {
        int bw = maxX - minX + 1;
        int bh = maxY - minY + 1;
        // Regions under 120 pixels, narrower than 50 or shorter than 12 are ignored.
        if (area < 120 || bw < 50 || bh < 12) return;
        double ratio = bw / (double) Math.max(1, bh);
        // Keep only roughly label-shaped (wide) components.
        if (ratio < 1.90 || ratio > 9.50) return;
        if (bw > roi.width() * 1.08 || bh > roi.height() * 1.08) return;
        Rect r = new Rect(minX, minY, maxX + 1, maxY + 1);
        double density = area / (double) Math.max(1, bw * bh);
        // Fraction of dark pixels in the lower 58% of the box, where the code is expected to sit.
        double darkSupport = lowerBandDarkSupport(gray, r);
        // Small components need dark evidence in the lower band of the label.
        if (darkSupport < 0.012 && area < 450) return;
        double cx = (minX + maxX) / 2.0;
        double cy = (minY + maxY) / 2.0;
        // Distance from the ROI centre, normalized by image size; half the image width off centre
        // costs 0.5 x 16000 = 8000 points.
        double centerPenalty = Math.hypot((cx - centerX) / gray.w, (cy - centerY) / gray.h) * 16000.0;
        double ratioPenalty = Math.abs(ratio - 4.10) * 720.0;
        // Example: a centred 200 x 50 region with area 8000, density 0.8 and dark support 0.1
        // scores 8000 + 4400 - 150 + 6500 + 960 - 72 = 19638.
        int score = (int) Math.round(area + bw * 22 - bh * 3 + darkSupport * 65000.0 + density * 1200.0 - centerPenalty - ratioPenalty);
        out.add(new Candidate("scanner_monitor_white_label", r, score));
    }

    /**
     * Finds the tallest band of rows with enough white, then the widest band of columns. It
     * returns one candidate or null.
     */
    private static Candidate projectionCandidate(GrayImage gray, Rect roi, boolean[] white,
                                                 double centerX, double centerY) {
        int rw = roi.width();
        int rh = roi.height();
        if (rw <= 0 || rh <= 0) return null;
        // Column counts include every ROI row, not only the band found later, so white outside the
        // band also lifts columns.
        int[] rowCount = new int[rh];
        int[] colCount = new int[rw];
        for (int y = roi.top; y < roi.bottom; y++) {
            for (int x = roi.left; x < roi.right; x++) {
                if (white[y * gray.w + x]) {
                    rowCount[y - roi.top]++;
                    colCount[x - roi.left]++;
                }
            }
        }
        // A row is on when at least 18% of the ROI width is white, with a floor of 10 pixels.
        int rowThr = Math.max(10, (int) Math.round(rw * 0.18));
        int bestRowStart = -1, bestRowEnd = -1;
        int cur = -1, miss = 0;
        for (int i = 0; i < rh; i++) {
            boolean on = rowCount[i] >= rowThr;
            if (on) {
                if (cur < 0) cur = i;
                miss = 0;
            } else if (cur >= 0) {
                miss++;
                if (miss > 2) {
                    // The run closes on the third missed row, and end is the first missed row;
                    // gaps of up to two rows are bridged.
                    int end = i - miss + 1;
                    if (bestRowStart < 0 || (end - cur) > (bestRowEnd - bestRowStart)) {
                        bestRowStart = cur;
                        bestRowEnd = end;
                    }
                    cur = -1; miss = 0;
                }
            }
        }
        // A run still open at the bottom extends to the ROI edge, including up to two trailing
        // missed rows.
        if (cur >= 0 && (bestRowStart < 0 || (rh - cur) > (bestRowEnd - bestRowStart))) {
            bestRowStart = cur; bestRowEnd = rh;
        }
        // Bands shorter than 14 rows are rejected.
        if (bestRowStart < 0 || bestRowEnd - bestRowStart < 14) return null;
        int top = roi.top + bestRowStart;
        int bottom = roi.top + bestRowEnd;
        int bh = Math.max(1, bottom - top);
        // The column threshold follows the band height: 22% of it, at least 6.
        int colThr = Math.max(6, (int) Math.round(bh * 0.22));
        int bestColStart = -1, bestColEnd = -1;
        cur = -1; miss = 0;
        for (int x = 0; x < rw; x++) {
            boolean on = colCount[x] >= colThr;
            if (on) {
                if (cur < 0) cur = x;
                miss = 0;
            } else if (cur >= 0) {
                miss++;
                // Columns tolerate up to four missed columns before a run closes, which is looser
                // than for rows.
                if (miss > 4) {
                    int end = x - miss + 1;
                    if (bestColStart < 0 || (end - cur) > (bestColEnd - bestColStart)) {
                        bestColStart = cur;
                        bestColEnd = end;
                    }
                    cur = -1; miss = 0;
                }
            }
        }
        if (cur >= 0 && (bestColStart < 0 || (rw - cur) > (bestColEnd - bestColStart))) {
            bestColStart = cur; bestColEnd = rw;
        }
        // Bands narrower than 60 columns, or with aspect ratio outside 2 to 9.5, yield no
        // candidate.
        if (bestColStart < 0 || bestColEnd - bestColStart < 60) return null;
        Rect r = new Rect(roi.left + bestColStart, top, roi.left + bestColEnd, bottom);
        double ratio = r.width() / (double) Math.max(1, r.height());
        if (ratio < 2.0 || ratio > 9.50) return null;
        double darkSupport = lowerBandDarkSupport(gray, r);
        double cx = (r.left + r.right) / 2.0;
        double cy = (r.top + r.bottom) / 2.0;
        double centerPenalty = Math.hypot((cx - centerX) / gray.w, (cy - centerY) / gray.h) * 12000.0;
        int score = (int) Math.round(r.width() * 26 + r.height() * 6 + darkSupport * 70000.0 - Math.abs(ratio - 4.10) * 650.0 - centerPenalty);
        return new Candidate("scanner_monitor_projection_label", r, score);
    }

    /**
     * Returns the fraction of pixels in the box's lower 58% that are at or below min(165, Otsu
     * threshold + 14), or 0 for an empty box.
     */
    private static double lowerBandDarkSupport(GrayImage gray, Rect r) {
        int thr = estimateDarkThreshold(gray, r);
        int left = Math.max(0, r.left);
        int right = Math.min(gray.w, r.right);
        int top = Math.max(0, r.top + (int) Math.round(r.height() * 0.42));
        int bottom = Math.min(gray.h, r.bottom);
        int total = 0, dark = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                total++;
                if (gray.gray(x, y) <= Math.min(165, thr + 14)) dark++;
            }
        }
        return total <= 0 ? 0.0 : dark / (double) total;
    }

    private static int[] histogramForRoi(GrayImage gray, Rect roi) {
        int[] hist = new int[256];
        for (int y = roi.top; y < roi.bottom; y++) {
            for (int x = roi.left; x < roi.right; x++) hist[gray.gray(x, y)]++;
        }
        return hist;
    }

    /**
     * Returns the first gray level whose cumulative count reaches round(total * p), with the
     * target at least 1. For 1000 pixels and p = 0.5 it is the level of the 500th darkest pixel.
     */
    private static int percentile(int[] hist, int total, double p) {
        int target = Math.max(1, (int) Math.round(total * p));
        int acc = 0;
        for (int i = 0; i < hist.length; i++) {
            acc += hist[i];
            if (acc >= target) return i;
        }
        // Reached only when the histogram holds fewer pixels than the target.
        return 255;
    }

    /**
     * Rounds the mean of the in-image pixels in the 3x3 neighbourhood, so border pixels average
     * over fewer than nine values.
     */
    private static int localMean3x3(GrayImage gray, int x, int y) {
        int sum = 0, n = 0;
        for (int yy = y - 1; yy <= y + 1; yy++) {
            if (yy < 0 || yy >= gray.h) continue;
            for (int xx = x - 1; xx <= x + 1; xx++) {
                if (xx < 0 || xx >= gray.w) continue;
                sum += gray.gray(xx, yy);
                n++;
            }
        }
        return n == 0 ? gray.gray(x, y) : Math.round(sum / (float) n);
    }

    /**
     * Counts set mask pixels in the 3x3 window, centre included, while ignoring positions outside
     * the ROI or the image.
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

    /**
     * Adds a centred box about 4.1 times wider than tall. For a 600 x 200 ROI with width ratio
     * 0.84 it is 504 x 123, centred at the given fraction of the ROI height.
     */
    private static void addFallbackFinderBoxForRoi(List<Candidate> out, Rect roi, int w, int h,
                                                   double widthRatio, double centerYRatio, int score) {
        int bw = Math.max(70, (int) Math.round(roi.width() * widthRatio));
        int bh = Math.max(18, (int) Math.round(bw / 4.1));
        // Keeps the box at most 86% of the ROI height, but never under 18 px.
        bh = Math.min(bh, Math.max(18, (int) Math.round(roi.height() * 0.86)));
        int cx = (roi.left + roi.right) / 2;
        int cy = roi.top + (int) Math.round(roi.height() * centerYRatio);
        Rect r = new Rect(cx - bw / 2, cy - bh / 2, cx + bw / 2, cy + bh / 2);
        out.add(new Candidate("finder_geometry_roi", clamp(r, w, h), score));
    }

    /**
     * A missing or empty ROI, or one smaller than 40 x 14 after clamping, is replaced by the band
     * from 14% to 86% of the width and 30% to 72% of the height.
     */
    private static Rect normalizedFocusRoi(Rect focusRoi, int w, int h) {
        if (focusRoi == null || focusRoi.width() <= 0 || focusRoi.height() <= 0) {
            return new Rect((int) Math.round(w * 0.14), (int) Math.round(h * 0.30), (int) Math.round(w * 0.86), (int) Math.round(h * 0.72));
        }
        Rect r = clamp(focusRoi, w, h);
        if (r.width() < 40 || r.height() < 14) return new Rect((int) Math.round(w * 0.14), (int) Math.round(h * 0.30), (int) Math.round(w * 0.86), (int) Math.round(h * 0.72));
        return r;
    }

    /**
     * Returns null when there is no ROI or either size is non-positive, leaving the fallback to
     * normalizedFocusRoi.
     */
    private static Rect scaleFocusRoi(Rect roi, int srcW, int srcH, int dstW, int dstH) {
        if (roi == null || srcW <= 0 || srcH <= 0 || dstW <= 0 || dstH <= 0) return null;
        double sx = dstW / (double) srcW;
        double sy = dstH / (double) srcH;
        Rect r = new Rect((int) Math.floor(roi.left * sx), (int) Math.floor(roi.top * sy),
                (int) Math.ceil(roi.right * sx), (int) Math.ceil(roi.bottom * sy));
        return clamp(r, dstW, dstH);
    }

    /**
     * Adds a box placed by fractions of the whole image, not of the ROI, named "finder_geometry".
     */
    private static void addFallbackFinderBox(List<Candidate> candidates, int w, int h,
                                             double cxRatio, double cyRatio, double widthRatio, double heightRatio,
                                             int score) {
        int bw = (int) Math.round(w * widthRatio);
        int bh = (int) Math.round(h * heightRatio);
        int cx = (int) Math.round(w * cxRatio);
        int cy = (int) Math.round(h * cyRatio);
        Rect r = new Rect(cx - bw / 2, cy - bh / 2, cx + bw / 2, cy + bh / 2);
        candidates.add(new Candidate("finder_geometry", clamp(r, w, h), score));
    }

    /**
     * Builds five size changes (none, 2.5%, 5%, 8% larger, 2% smaller) times five 2 px shifts.
     * Clamped copies smaller than 70 x 18 or already seen are dropped, so at most 25 remain.
     */
    private static List<Rect> labelVariants(Rect box, int w, int h) {
        List<Rect> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        double[] expands = new double[]{0.0, 0.025, 0.05, 0.08, -0.02};
        int[][] shifts = new int[][]{{0, 0}, {0, -2}, {0, 2}, {-2, 0}, {2, 0}};
        for (double e : expands) {
            int dx = (int) Math.round(box.width() * e);
            int dy = (int) Math.round(box.height() * e);
            for (int[] sh : shifts) {
                Rect r = new Rect(box.left - dx + sh[0], box.top - dy + sh[1], box.right + dx + sh[0], box.bottom + dy + sh[1]);
                r = clamp(r, w, h);
                String key = r.left + ":" + r.top + ":" + r.right + ":" + r.bottom;
                if (r.width() < 70 || r.height() < 18) continue;
                if (seen.add(key)) out.add(r);
            }
        }
        return out;
    }

    /**
     * Bounding box of pixels at or below thr in rows yStart to yEnd (exclusive) within box's
     * columns. It returns null when fewer than 8 pixels qualify.
     */
    private static Rect darkBBox(GrayImage gray, Rect box, int thr, int yStart, int yEnd) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        int count = 0;
        for (int y = Math.max(0, yStart); y < Math.min(gray.h, yEnd); y++) {
            for (int x = Math.max(0, box.left); x < Math.min(gray.w, box.right); x++) {
                if (gray.gray(x, y) <= thr) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                    count++;
                }
            }
        }
        if (count < 8 || maxX < minX || maxY < minY) return null;
        return new Rect(minX, minY, maxX + 1, maxY + 1);
    }

    /**
     * Row-major luminance values 0 to 255. gray clamps coordinates to the nearest edge pixel, so
     * reads just outside the image repeat the border.
     */
    private static final class GrayImage {
        final int w, h;
        final int[] pixels;
        GrayImage(int w, int h, int[] pixels) { this.w = w; this.h = h; this.pixels = pixels; }
        int gray(int x, int y) { if (x < 0) x = 0; if (y < 0) y = 0; if (x >= w) x = w - 1; if (y >= h) y = h - 1; return pixels[y * w + x]; }
    }

    /**
     * Otsu threshold of the rectangle's pixels, clamped to 85 to 185; an empty rectangle gives
     * 150.
     */
    private static int estimateDarkThreshold(GrayImage gray, Rect r) {
        int[] hist = new int[256];
        int count = 0;
        for (int y = Math.max(0, r.top); y < Math.min(gray.h, r.bottom); y++) {
            for (int x = Math.max(0, r.left); x < Math.min(gray.w, r.right); x++) {
                hist[gray.gray(x, y)]++;
                count++;
            }
        }
        if (count == 0) return 150;
        int t = otsu(hist, count);
        // Clamp the Otsu threshold to a permissive range.
        return Math.max(85, Math.min(185, t));
    }

    /**
     * Picks the level t that maximises between-class variance wB x wF x (mB - mF)^2, where the
     * dark class is every value at or below t. An image with a single gray level never updates and
     * returns 140.
     */
    private static int otsu(int[] hist, int total) {
        long sum = 0;
        for (int t = 0; t < 256; t++) sum += (long) t * hist[t];
        long sumB = 0L; int wB = 0; double varMax = -1; int threshold = 140;
        for (int t = 0; t < 256; t++) {
            wB += hist[t];
            if (wB == 0) continue;
            int wF = total - wB;
            if (wF == 0) break;
            sumB += (long) t * hist[t];
            double mB = sumB / (double) wB;
            double mF = (sum - sumB) / (double) wF;
            // The raw product can be large, but it is computed in double, so it cannot overflow.
            double varBetween = (double) wB * wF * (mB - mF) * (mB - mF);
            if (varBetween > varMax) { varMax = varBetween; threshold = t; }
        }
        return threshold;
    }

    private static double cellMean(GrayImage gray, double left, double top, double cellW, double cellH) {
        // Average the inner part of the cell; fall back to the centre pixel when
        // the inner area collapses.
        int x1 = Math.max(0, (int) Math.ceil(left + cellW * 0.18));
        // Example: a 6 px cell at left 10 keeps columns ceil(11.08) = 12 up to floor(14.92) = 14
        // exclusive, so columns 12 and 13.
        int x2 = Math.min(gray.w, (int) Math.floor(left + cellW * 0.82));
        int y1 = Math.max(0, (int) Math.ceil(top + cellH * 0.18));
        int y2 = Math.min(gray.h, (int) Math.floor(top + cellH * 0.82));
        if (x2 <= x1) {
            x1 = Math.max(0, Math.min(gray.w - 1, (int) Math.round(left + cellW / 2.0)));
            x2 = Math.min(gray.w, x1 + 1);
        }
        if (y2 <= y1) {
            y1 = Math.max(0, Math.min(gray.h - 1, (int) Math.round(top + cellH / 2.0)));
            y2 = Math.min(gray.h, y1 + 1);
        }
        long sum = 0; int count = 0;
        for (int y = y1; y < y2; y++) for (int x = x1; x < x2; x++) { sum += gray.gray(x, y); count++; }
        // An empty sample reads as 255, which is white and so always becomes a 0 bit.
        return count == 0 ? 255 : sum / (double) count;
    }

    /**
     * Sorts a copy of the 84 means and splits at the widest gap between neighbours, clamped to 80
     * to 210; a tie keeps the earlier, darker gap.
     */
    private static int gapThreshold(double[] means) {
        double[] vals = means.clone();
        Arrays.sort(vals);
        double bestGap = -1; int bestThr = 150;
        for (int i = 0; i < vals.length - 1; i++) {
            double g = vals[i + 1] - vals[i];
            if (g > bestGap) { bestGap = g; bestThr = (int) Math.round((vals[i] + vals[i + 1]) / 2.0); }
        }
        return Math.max(80, Math.min(210, bestThr));
    }

    /**
     * Checks the structure in a fixed order: length, start, end, zone ending, checksum, then ID
     * characters. Any failure returns null.
     */
    private static DecodeResult decodeBits(String bits) {
        if (bits == null || bits.length() != TOTAL_BITS) return null;
        String[] blocks = new String[BLOCK_COUNT];
        for (int i = 0; i < BLOCK_COUNT; i++) blocks[i] = bits.substring(i * BITS_PER_BLOCK, i * BITS_PER_BLOCK + BITS_PER_BLOCK);
        if (!START_BITS.equals(blocks[0])) return null;
        if (!END_BITS.equals(blocks[13])) return null;
        String zone = blocks[11];
        // The zone's last two bits must be 00, and its first four bits choose the usage mode.
        if (!zone.endsWith("00")) return null;
        String expectedCheck = computeCheck(blocks);
        if (!expectedCheck.equals(blocks[12])) return null;
        StringBuilder atid = new StringBuilder();
        for (int i = 1; i <= 10; i++) {
            // Six binary digits always parse to 0 to 63, so only the upper bound can reject here.
            int v = Integer.parseInt(blocks[i], 2);
            if (v < 0 || v >= ALPHABET.length()) return null;
            atid.append(ALPHABET.charAt(v));
        }
        return new DecodeResult(atid.toString(), usageMode(zone.substring(0, 4)));
    }

    /**
     * Sums blocks 1 to 11 modulo 64 and zero-pads the result to six bits. Ten 'A' blocks (value
     * 10) plus zone 000100 give 104, then 104 & 63 = 40, giving "101000".
     */
    private static String computeCheck(String[] blocks) {
        int sum = 0;
        for (int i = 1; i <= 11; i++) sum = (sum + Integer.parseInt(blocks[i], 2)) & 63;
        return String.format(Locale.US, "%6s", Integer.toBinaryString(sum)).replace(' ', '0');
    }

    /**
     * Prefixes 0000 and all prefixes starting with 1 map to STANDARD.
     */
    private static String usageMode(String prefix4) {
        switch (prefix4) {
            case "0001": return "REUSE_ALLOWED";
            case "0010": return "REUSE_RESTRICTED";
            case "0011": return "REUSE_PROHIBITED";
            case "0100": return "PLATFORM_ONLY";
            case "0101": return "CAMPAIGN_LIMITED";
            case "0110": return "OWNER_APPROVAL_REQUIRED";
            case "0111": return "EXPIRED_OR_ARCHIVED";
            case "0000": default: return "STANDARD";
        }
    }

    /**
     * A base that is not finite or lies outside 0.35 to 14 adds nothing. Multiples just above 14
     * are added here and dropped later by the dedupe filter.
     */
    private static void addScaleTight(List<Double> scales, double base) {
        if (Double.isNaN(base) || Double.isInfinite(base) || base < 0.35 || base > 14.0) return;
        double[] mults = new double[]{1.0, 0.98, 1.02, 0.94, 1.06, 0.90, 1.10};
        for (double m : mults) scales.add(base * m);
    }

    /**
     * Greedy dedupe: a scale is kept only if it is more than 0.035 from every scale kept before
     * it.
     */
    private static List<Double> uniqueScalesPreserveOrder(List<Double> raw) {
        List<Double> out = new ArrayList<>();
        for (double s : raw) {
            if (Double.isNaN(s) || Double.isInfinite(s) || s < 0.35 || s > 14.0) continue;
            boolean same = false;
            for (double u : out) if (Math.abs(s - u) <= 0.035) { same = true; break; }
            if (!same) out.add(s);
        }
        return out;
    }

    /**
     * Adds center first, then pairs center - d and center + d outward in steps; center 110, radius
     * 5, step 2 gives 110, 108, 112, 106, 114.
     */
    private static void addIntAroundStep(List<Integer> vals, int center, int radius, int step) {
        int s = Math.max(1, step);
        vals.add(center);
        for (int d = s; d <= radius; d += s) {
            vals.add(center - d);
            vals.add(center + d);
        }
    }

    private static List<Integer> uniqueIntsPreserveOrder(List<Integer> vals) {
        List<Integer> out = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (Integer v : vals) {
            if (v == null) continue;
            if (seen.add(v)) out.add(v);
        }
        return out;
    }

    /**
     * Sorts the given list in place, then drops adjacent repeats, so the result is ascending.
     */
    private static List<Integer> uniqueInts(List<Integer> vals) {
        Collections.sort(vals);
        List<Integer> out = new ArrayList<>();
        Integer last = null;
        for (Integer v : vals) {
            if (last == null || !last.equals(v)) out.add(v);
            last = v;
        }
        return out;
    }

    /**
     * Grows a rectangle by amount on each side, limited to the image bounds.
     */
    private static Rect expand(Rect r, int amount, int w, int h) {
        return new Rect(Math.max(0, r.left - amount), Math.max(0, r.top - amount), Math.min(w, r.right + amount), Math.min(h, r.bottom + amount));
    }

    /**
     * Limits edges to the image; a box lying fully outside can come back with right before left,
     * which width checks then reject.
     */
    private static Rect clamp(Rect r, int w, int h) {
        return new Rect(Math.max(0, r.left), Math.max(0, r.top), Math.min(w, r.right), Math.min(h, r.bottom));
    }

    /**
     * True only for a positive budget that has been used up, measured with the wall clock from the
     * read's start.
     */
    private static boolean exceeded(long started, long timeBudgetMs) {
        return timeBudgetMs > 0L && System.currentTimeMillis() - started >= timeBudgetMs;
    }

    private static Result exceededResult(long started, long timeBudgetMs, String phase) {
        long elapsed = System.currentTimeMillis() - started;
        String debug = "reader_exceeded_success_window phase=" + phase + " elapsed_ms=" + elapsed + " window_ms=" + timeBudgetMs;
        Log.i(TAG, "SIGN_READ_FAIL " + debug);
        return Result.fail(debug);
    }

    /**
     * Downscales so the longer side becomes 2200 with bilinear filtering; 4000 x 3000 becomes 2200
     * x 1650.
     */
    private static Bitmap prepareBitmap(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        int maxSide = Math.max(w, h);
        int target = 2200;
        if (maxSide > target) {
            double s = target / (double) maxSide;
            return Bitmap.createScaledBitmap(src, Math.max(1, (int) Math.round(w * s)), Math.max(1, (int) Math.round(h * s)), true);
        }
        return src;
    }

    /**
     * Converts ARGB pixels to gray with 0.299, 0.587 and 0.114 weights, ignoring alpha.
     */
    private static GrayImage toGray(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] src = new int[w * h];
        bmp.getPixels(src, 0, w, 0, 0, w, h);
        int[] gray = new int[w * h];
        for (int i = 0; i < src.length; i++) {
            int c = src[i];
            int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
            gray[i] = (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
        }
        return new GrayImage(w, h, gray);
    }

    private static int hamming(String a, String b) {
        int d = 0;
        // Counts differing positions, plus the length difference as extra mismatches.
        for (int i = 0; i < Math.min(a.length(), b.length()); i++) if (a.charAt(i) != b.charAt(i)) d++;
        return d + Math.abs(a.length() - b.length());
    }

    /**
     * Formats a rectangle as [left,top,right,bottom] for logs.
     */
    private static String rectText(Rect r) {
        return "[" + r.left + "," + r.top + "," + r.right + "," + r.bottom + "]";
    }
}
