package me.quameren.shotiq.hub;

import android.view.OrientationEventListener;
import android.view.Surface;

/** Maps OrientationEventListener degrees to the Surface rotation a photo is captured with. */
final class MarketplacePhotoOrientation {
    private MarketplacePhotoOrientation() {}
    /**
     * The device held turned 90 degrees clockwise (degrees near 90) is ROTATION_270. An unknown
     * reading (flat device) keeps the current rotation.
     */
    static int rotationForDegrees(int degrees, int currentRotation) {
        if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN || degrees < 0) return currentRotation;
        int d = degrees % 360;
        if (d >= 45 && d < 135) return Surface.ROTATION_270;
        if (d >= 135 && d < 225) return Surface.ROTATION_180;
        if (d >= 225 && d < 315) return Surface.ROTATION_90;
        return Surface.ROTATION_0;
    }
}
