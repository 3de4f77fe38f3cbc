package me.quameren.shotiq.hub;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The rotation in degrees (0, 90, 180 or 270) chosen for the shared copy of one original, kept per
 * original id. An original with no choice is shared as captured (0).
 */
final class MarketplaceShareOrientation {
    private MarketplaceShareOrientation() {}
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("marketplace_share_orientation", Context.MODE_PRIVATE); }
    static int get(Context c, String originalId) { return prefs(c).getInt(originalId, 0); }
}
