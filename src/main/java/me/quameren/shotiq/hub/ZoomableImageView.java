/*
 * An ImageView that zooms and pans its drawable by editing one Matrix it owns: pinch zoom through
 * a ScaleGestureDetector, double-tap zoom through a GestureDetector, and one-finger dragging
 * handled directly in onTouchEvent. Each touch event reaches both detectors first and then the
 * drag switch. Every change to the matrix goes through fixBounds, then setImageMatrix. Whether the
 * parent may intercept touches is recomputed throughout, so a zoomed image keeps its pans while an
 * unzoomed one lets swipes pass to the parent.
 */
package me.quameren.shotiq.hub;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ZoomableImageView extends ImageView {

    private final Matrix matrix = new Matrix();
    /**
     * Scratch buffer shared by getScale and fixBounds; each call overwrites it, so its contents
     * are only good until the next read.
     */
    private final float[] vals = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    /**
     * Limits are measured against the drawable's natural size, because resetZoom returns the
     * matrix to identity, which is scale 1.
     */
    private float minScale = 1f;
    private float maxScale = 6f;

    /**
     * Anchor for pan deltas; it is set on touch down and moved forward only once a drag has
     * started.
     */
    private float lastX, lastY;
    private boolean dragging = false;

    public ZoomableImageView(Context c) { super(c); init(c); }
    public ZoomableImageView(Context c, android.util.AttributeSet a) { super(c, a); init(c); }
    public ZoomableImageView(Context c, android.util.AttributeSet a, int d) { super(c, a, d); init(c); }

    private void init(Context ctx) {
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);

        scaleDetector = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector d) {
                requestDisallow(true);
                return true;
            }
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float sf = d.getScaleFactor();
                float current = getScale();
                float target = current * sf;
                // The factor is limited, not the result, so postScale lands exactly on the limit:
                // at scale 5 a factor of 1.5 would give 7.5, so sf becomes 6 / 5 = 1.2.
                if (target < minScale) sf = minScale / current;
                if (target > maxScale) sf = maxScale / current;
                matrix.postScale(sf, sf, d.getFocusX(), d.getFocusY());
                fixBounds();
                setImageMatrix(matrix);
                return true;
            }
            @Override public void onScaleEnd(ScaleGestureDetector d) {
                // The 0.01 margin absorbs float rounding, so a scale that settled at minScale
                // counts as not zoomed.
                boolean zoomedIn = getScale() > minScale + 0.01f;
                requestDisallow(zoomedIn);
            }
        });

        gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between zoomed and base scale: below 2x it zooms to 2.5x around the tap
                // point, otherwise it returns to minScale.
                float target = (getScale() < 2.0f) ? 2.5f : minScale;
                zoomTo(target, e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setScaleLimits(float min, float max) {
        // The minimum is at least 0.5 and the maximum at least the minimum, so (0.2, 0.1) gives
        // 0.5 and 0.5.
        this.minScale = Math.max(0.5f, min);
        this.maxScale = Math.max(this.minScale, max);
        resetZoom();
    }

    public void resetZoom() {
        matrix.reset();
        setImageMatrix(matrix);
        invalidate();
        requestDisallow(false);
    }

    private void zoomTo(float target, float fx, float fy) {
        float current = getScale();
        // The factor is relative, so after postScale the matrix scale equals target.
        float sf = target / current;
        matrix.postScale(sf, sf, fx, fy);
        fixBounds();
        setImageMatrix(matrix);
        requestDisallow(target > minScale + 0.01f);
    }

    /**
     * Only postScale with equal factors, postTranslate and reset touch the matrix, so the X scale
     * is the zoom level.
     */
    private float getScale() { matrix.getValues(vals); return vals[Matrix.MSCALE_X]; }

    private void requestDisallow(boolean disallow) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    private void fixBounds() {
        Drawable d = getDrawable();
        // Bounds cannot be computed before the drawable exists and the view has been laid out.
        if (d == null) return;
        final float vw = getWidth(), vh = getHeight();
        if (vw <= 0 || vh <= 0) return;
        final float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) return;

        matrix.getValues(vals);
        float s = vals[Matrix.MSCALE_X];
        float cw = dw * s, ch = dh * s;

        float minX, maxX, minY, maxY;
        // Content narrower than the view is centred, so a width of 600 in a 1000 view pins the
        // offset at 200. Wider content, such as 1500, may only move between -500 and 0, so no gap
        // opens at either edge.
        if (cw <= vw) { minX = maxX = (vw - cw) / 2; } else { minX = vw - cw; maxX = 0; }
        if (ch <= vh) { minY = maxY = (vh - ch) / 2; } else { minY = vh - ch; maxY = 0; }

        vals[Matrix.MTRANS_X] = clamp(vals[Matrix.MTRANS_X], minX, maxX);
        vals[Matrix.MTRANS_Y] = clamp(vals[Matrix.MTRANS_Y], minY, maxY);
        matrix.setValues(vals);
    }

    private float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning true below consumes every event, so both detectors receive the whole gesture.
        gestureDetector.onTouchEvent(e);
        scaleDetector.onTouchEvent(e);

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = e.getX(); lastY = e.getY();
                dragging = false;
                requestDisallow(getScale() > minScale + 0.01f);
                break;

            case MotionEvent.ACTION_MOVE: {
                if (e.getPointerCount() > 1) break; // multi handled by scaleDetector
                float x = e.getX(), y = e.getY();
                float dx = x - lastX, dy = y - lastY;

                // lastX and lastY stay put until dragging starts, so this 6 px test compares the
                // distance moved since the finger went down, not a single step.
                if (!dragging && Math.hypot(dx, dy) > 6) dragging = true;

                if (dragging && getScale() > minScale + 0.01f) {
                    requestDisallow(true);
                    // Because the anchor only moves once dragging, the first drag step applies the
                    // whole distance moved since touch down.
                    matrix.postTranslate(dx, dy);
                    fixBounds();
                    setImageMatrix(matrix);
                } else {
                    requestDisallow(false); // let swipe through
                }
                if (dragging) { lastX = x; lastY = y; }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // The finger that stays down carries on the pan from where it is now.
                int remaining = e.getActionIndex() == 0 ? 1 : 0;
                lastX = e.getX(remaining); lastY = e.getY(remaining);
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // When the gesture ends, the intercept state again follows the zoom level alone.
                requestDisallow(getScale() > minScale + 0.01f);
                break;
        }
        return true;
    }
}
