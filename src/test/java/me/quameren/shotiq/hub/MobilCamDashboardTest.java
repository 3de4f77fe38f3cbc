package me.quameren.shotiq.hub;

import static me.quameren.shotiq.hub.MobilCamTestSupport.editTexts;
import static me.quameren.shotiq.hub.MobilCamTestSupport.latestDialog;
import static me.quameren.shotiq.hub.MobilCamTestSupport.loginOperator;
import static me.quameren.shotiq.hub.MobilCamTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.util.List;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobilCamDashboardTest {
    private MainActivity activity;

    @Before public void keystore() throws Exception { standin.FakeAndroidKeyStore.install(); }

    private void open() { activity = Robolectric.buildActivity(MainActivity.class).setup().get(); }
    private String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    /**
     * Fills the first edit field with the email and the second with the password, then presses the
     * positive button. Only the click happens here, and the result arrives later, so callers must
     * wait on a status line. The dialog is returned so callers can check whether it closed.
     */
    private AlertDialog login(String email, String password) {
        activity.findViewById(R.id.shotiqHeaderLogo).performClick();
        AlertDialog dialog = latestDialog();
        List<android.widget.EditText> fields = editTexts(dialog);
        fields.get(0).setText(email);
        fields.get(1).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test public void guestDashboardShowsItsStatusAndTheCenterItCalls() throws Exception {
        open();
        assertTrue(text(R.id.operatorStatusText).startsWith("Guest"));
        // The actual text is the failure message. The trailing newline makes the whole Center line
        // match, so a longer base URL would fail.
        assertTrue(text(R.id.mobilcamStatusText), text(R.id.mobilcamStatusText).contains("Center      : " + MobilCamCenterConfig.BASE_URL + "\n"));
        assertTrue(text(R.id.mobilcamVaultText).contains("Sealed count : 0"));
        assertEquals("Last push: none", text(R.id.mobilcamPushStatusText));
        assertEquals("Operator login required before Center device registration", text(R.id.mobilcamCenterStatusText));
    }

    @Test public void logoLoginThenChangeOperatorThenLogout() throws Exception {
        String email = "op-" + UUID.randomUUID().toString().substring(0, 8) + "@fleet.example";
        String operatorId = standin.StandIn.operator(email, "operator-pass");
        open();
        AlertDialog dialog = login(email, "operator-pass");
        waitUntil("login", () -> text(R.id.operatorStatusText).startsWith("Logged in: " + email));
        assertTrue(!dialog.isShowing());
        assertEquals(operatorId, MobilCamOperatorStore.get(activity).operatorId);
        // First waits for registration to get past the token step, then expects it to stop there
        // with a token failure in this test environment.
        waitUntil("registration outcome", () -> !text(R.id.mobilcamCenterStatusText).contains("getting FCM token"));
        assertTrue(text(R.id.mobilcamCenterStatusText), text(R.id.mobilcamCenterStatusText).startsWith("FCM token failed: "));

        // Tapping the logo while logged in opens a different dialog. Its positive button reopens
        // the login form with the current email already filled in.
        activity.findViewById(R.id.shotiqHeaderLogo).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(email, editTexts(latestDialog()).get(0).getText().toString());
        latestDialog().dismiss();

        activity.findViewById(R.id.shotiqHeaderLogo).performClick();
        // The neutral button logs out. The bare latestDialog() call only idles the main looper, so
        // the logout has taken effect before the checks.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        latestDialog();
        assertTrue(text(R.id.operatorStatusText).startsWith("Guest"));
        assertTrue(!MobilCamOperatorStore.get(activity).isLoggedIn());
    }

    @Test public void wrongPasswordKeepsTheDialogOpenAndShowsTheFailure() throws Exception {
        String email = "op-" + UUID.randomUUID().toString().substring(0, 8) + "@fleet.example";
        standin.StandIn.operator(email, "operator-pass");
        open();
        AlertDialog dialog = login(email, "wrong-pass");
        waitUntil("login failure", () -> text(R.id.mobilcamCenterStatusText).startsWith("Operator login: FAILED"));
        assertTrue(dialog.isShowing());
        // After a failed login the positive button is enabled again and the dialog stays open, so
        // the operator can retry.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertTrue(text(R.id.operatorStatusText).startsWith("Guest"));
    }

    @Test public void aTokenHandedInWhileLoggedInRegistersTheDeviceWithTheCenter() throws Exception {
        String email = loginOperator(RuntimeEnvironment.getApplication());
        String deviceId = MobilCamDeviceConfig.deviceId(RuntimeEnvironment.getApplication());
        // Hands the token straight to onNewToken, as FCM would, without going through the
        // dashboard. Being logged in is what lets it reach the Center.
        Robolectric.setupService(MobilCamFirebaseMessagingService.class).onNewToken("fcm-token-" + deviceId);
        waitUntil("device registered", () -> {
            JSONArray devices = standin.StandIn.records("center_devices");
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                // Returns as soon as this device's row appears, true only if both the token and
                // the operator email were stored with it.
                if (device.getString("device_id").equals(deviceId)) return device.getString("fcm_token").equals("fcm-token-" + deviceId) && device.getString("email_add").equals(email);
            }
            return false;
        });
    }
}
