/*
 * Keeps counters and timings for inbox refresh attempts in a private SharedPreferences file and
 * logs each event. start counts an attempt. success and failure take the elapsedRealtime value
 * from when the attempt began and store the difference as duration_ms. The methods are
 * synchronized so that each read-increment-write of a counter runs as a unit within the process.
 */
package me.quameren.shotiq.hub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

final class MarketplaceNoticeDiagnostics {
    private static final String PREF="marketplace_notice_diagnostics_r072";

    static synchronized void start(Context context){
        SharedPreferences preferences=context.getSharedPreferences(PREF,Context.MODE_PRIVATE);
        preferences.edit()
                .putLong("last_start_ms",System.currentTimeMillis())
                .putLong("attempts",preferences.getLong("attempts",0)+1)
                .apply();
        Log.i("SHOTIQ_NOTICE_R072","foreground inbox start");
    }

    /**
     * Clears last_error_type so a previous failure's type does not outlive a success; changed
     * stores the caller's entry count.
     */
    static synchronized void success(Context context,long startedElapsed,int entries){
        long elapsed=SystemClock.elapsedRealtime()-startedElapsed;
        SharedPreferences preferences=context.getSharedPreferences(PREF,Context.MODE_PRIVATE);
        preferences.edit()
                .putLong("last_success_ms",System.currentTimeMillis())
                .putLong("duration_ms",elapsed)
                .putInt("changed",entries)
                .putLong("successes",preferences.getLong("successes",0)+1)
                .putString("last_error_type","")
                .apply();
        Log.i("SHOTIQ_NOTICE_R072","foreground inbox success duration_ms="+elapsed+" changed="+entries);
    }

    /**
     * Only the exception's simple class name is stored and logged, not its message.
     */
    static synchronized void failure(Context context,long startedElapsed,Exception failure){
        long elapsed=SystemClock.elapsedRealtime()-startedElapsed;
        SharedPreferences preferences=context.getSharedPreferences(PREF,Context.MODE_PRIVATE);
        String type=failure.getClass().getSimpleName();
        preferences.edit()
                .putLong("last_failure_ms",System.currentTimeMillis())
                .putLong("duration_ms",elapsed)
                .putLong("failures",preferences.getLong("failures",0)+1)
                .putString("last_error_type",type)
                .apply();
        Log.i("SHOTIQ_NOTICE_R072","foreground inbox failed duration_ms="+elapsed+" error_type="+type);
    }
}
