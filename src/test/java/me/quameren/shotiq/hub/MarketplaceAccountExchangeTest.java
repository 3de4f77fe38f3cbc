/*
 * Calls MarketplaceAccountClient.connect directly, with no screen, against accounts that StandIn
 * holds. One test signs up a new random name and checks three things. The saved config must name
 * that account, the config and the device registration must agree on the key ID, and a signed
 * inbox call must then be accepted. The other test seeds a client-role account and checks that
 * each refusal arrives as a Failure carrying its code and leaves no config file behind.
 */
package me.quameren.shotiq.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.FakeAndroidKeyStore;
import standin.StandIn;

/** Sign-up, sign-in and device-key enrolment through MarketplaceAccountClient against the stand-in account service. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceAccountExchangeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The fake keystore is installed before every test, since connect enrols a device key.
     */
    @Before
    public void keystore() { FakeAndroidKeyStore.install(); }

    @Test
    public void signUpEnrolsTheDeviceKeyAndImportsTheConfig() throws Exception {
        // The random eight-character suffix gives every run a new account name, so the create call
        // does not meet an existing account.
        String name = "candidate-" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject user = new MarketplaceAccountClient().connect(context, name, "password-123", true, false);
        assertEquals(name, user.getString("account"));
        assertTrue(MarketplaceAnchorConfig.ready(context));
        JSONObject config = MarketplaceAnchorConfig.load(context), registration = MarketplaceAnchorConfig.registration(context);
        assertEquals(name, config.getString("account_id"));
        assertEquals(registration.getString("key_id"), config.getString("key_id"));
        // The stand-in now accepts requests signed with the enrolled key.
        assertTrue(MarketplaceMissionClient.call(context, "inbox", new JSONObject()).has("mission_notices"));
    }

    @Test
    public void refusalsLeaveTheDeviceWithoutConfig() throws Exception {
        String name = "client-" + UUID.randomUUID().toString().substring(0, 8);
        // Seeding the name with the role "client" makes a correct sign-in fail with
        // role_forbidden. A wrong password then gives invalid_credentials, and setting create
        // gives account_already_exists for the same name.
        StandIn.account(name, "password-123", "client");
        assertFailure("role_forbidden", name, "password-123", false);
        assertFailure("invalid_credentials", name, "wrong-password", false);
        assertFailure("account_already_exists", name, "password-123", true);
        // None of the three refusals may leave a saved config file behind.
        assertFalse(MarketplaceAnchorConfig.configFile(context).exists());
    }

    /**
     * If connect returns instead of throwing, fail ends the test with the expected code as its
     * message. Any exception other than Failure propagates and fails the test as well.
     */
    private void assertFailure(String code, String name, String password, boolean create) throws Exception {
        try {
            new MarketplaceAccountClient().connect(context, name, password, create, false);
            fail(code);
        } catch (MarketplaceAccountClient.Failure failure) {
            assertEquals(code, failure.code);
        }
    }
}
