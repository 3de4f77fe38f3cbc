/*
 * Runs MarketplaceTrustedTime.syncAsync against StandIn's signed time and checks what was stored.
 * A normal sync makes the trusted clock valid and within 5 s of the system clock. A sync after
 * StandIn rotates its time key leaves the clock invalid and the last sync marked as failed. Each
 * test sets a boot count first and restores StandIn's keys afterwards, so a rotation does not
 * carry into the next test.
 */
package me.quameren.shotiq.hub;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** The trusted-time sync against the stand-in's signed time, pinned by the app's asset. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceTrustedTimeExchangeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void bootCount() { Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 3); }

    @After
    public void restoreKeys() throws Exception { StandIn.call("restore_keys", new JSONObject()); }

    @Test
    public void syncStoresTheSignedServerTime() throws Exception {
        sync();
        assertTrue(MarketplaceTrustedTime.valid(context));
        // 5000 ms allows for the round trip to StandIn and the looper polling in sync().
        assertTrue(Math.abs(MarketplaceTrustedTime.now(context) - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void timeSignedWithAnotherKeyIsRefused() throws Exception {
        StandIn.call("rotate_time_key", new JSONObject());
        sync();
        assertFalse(MarketplaceTrustedTime.valid(context));
        assertFalse(MarketplaceTrustedTime.lastSyncSucceeded());
    }

    private void sync() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        MarketplaceTrustedTime.syncAsync(context, true, () -> done.set(true));
        // Pumps the main looper up to 200 times with 50 ms sleeps, about 10 s, until the
        // completion callback sets done. The assert below then fails a sync that never completed.
        for (int i = 0; i < 200 && !done.get(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        assertTrue(done.get());
    }
}
