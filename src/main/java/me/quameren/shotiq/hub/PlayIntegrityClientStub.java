package me.quameren.shotiq.hub;

import android.content.Context;

/**
 * Holds no state. The context is ignored and every call returns the same constant.
 */
public final class PlayIntegrityClientStub {
    private PlayIntegrityClientStub() {}

    // Returns a fixed placeholder instead of a real Play Integrity verdict.
    public static String getVerdictJwsOrStub(Context ctx) {
        return "INTEGRITY_STUB_V1";
    }
}
