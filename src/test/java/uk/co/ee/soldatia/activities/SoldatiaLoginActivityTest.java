/*
 * Drives the login screen under Robolectric against a StubServer whose user records, sent SMS
 * codes and request log the tests both seed and read. setUp starts and resets the server and gives
 * the phone its device identifier. Each test then builds SoldatiaLoginActivity with a chosen
 * intent and SharedPrefs login flag, clicks views, and polls through TestSupport.waitFor for a
 * fragment, a finish or the next started activity. The checks cover the result intent, toasts,
 * dialogs, SharedPrefs and the requests the server saw. CurrentUserModel and SharedPrefs outlive a
 * single launch, so tests clear the token or set the flags before building the screen.
 */
package uk.co.ee.soldatia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.State;
import stubserver.StubServer;
import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.TestSupport;
import uk.co.ee.soldatia.helpers.SharedPrefs;
import uk.co.ee.soldatia.models.data.CurrentUserModel;

@RunWith(RobolectricTestRunner.class)
public class SoldatiaLoginActivityTest {

    /**
     * The full number the flow must reach: the signup test picks United Kingdom and types
     * 7123456789, then looks up the SMS code the server keyed by this string.
     */
    private static final String PHONE = "+447123456789";

    private StubServer mServer;

    @Before
    public void setUp() {
        // reset empties the request log so requests() holds only this test's calls; the identifier
        // given to phone is later checked as the device_identifier the server stored.
        mServer = StubServer.start();
        mServer.reset();
        TestSupport.phone("a1b2c3d4e5f60718");
    }

    /**
     * Starts the screen as the launcher icon would; setup() takes the activity through create,
     * start and resume before returning.
     */
    private static ActivityController<SoldatiaLoginActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SoldatiaLoginActivity.class, intent).setup();
    }

    /**
     * Idling the main looper runs whatever the click posted, so the next check sees its effect.
     */
    private static void click(SoldatiaLoginActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The view check matters: a fragment can be found by tag before its layout exists, and
     * findViewById on its widgets would then return null.
     */
    private static void waitForFragment(final SoldatiaLoginActivity activity, final String tag) {
        TestSupport.waitFor(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the one found by the poll is kept
     * in the array rather than asked for a second time.
     */
    private static Intent waitForNextActivity(final SoldatiaLoginActivity activity) {
        final Intent[] started = new Intent[1];
        TestSupport.waitFor("next screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void anotherAppGetsTheFacebookLogin_afterTheTermsOrAtOnceWhenLoggedIn() {
        Intent intent = new Intent().putExtra("from_other_app", true).putExtra("from_settings", true);
        // The same intent is built twice: first logged out, where the terms must be ticked and
        // connect clicked, then logged in, where the screen must answer with no clicks.
        for (boolean loggedIn : new boolean[]{false, true}) {
            SharedPrefs.putLoggedIn(loggedIn);
            SoldatiaLoginActivity activity = Robolectric.buildActivity(SoldatiaLoginActivity.class, intent).setup().get();
            if (!loggedIn) {
                assertFalse(activity.isFinishing());
                click(activity, R.id.af_chb_agree);
                click(activity, R.id.af_btn_connect);
            }
            // Either way the screen finishes with RESULT_OK, and the result carries the Facebook
            // id that storedLogin also uses, plus a token.
            TestSupport.waitFor("the result", activity::isFinishing);
            assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            assertEquals("100000000000001", result.getStringExtra("facebook_user_id"));
            assertNotNull(result.getStringExtra("facebook_token"));
        }
    }

    @Test
    public void newUserSignsInConfirmsPhoneAndReachesHomeThenComesStraightBack() {
        SoldatiaLoginActivity activity = launch().get();
        // Not logged in: the button and the terms row are offered; nothing happens until the terms are ticked.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.af_ll_terms_holder).getVisibility());
        // Connect is clicked while the terms box is still clear, and the empty request log shows
        // no call went out.
        click(activity, R.id.af_btn_connect);
        assertTrue(mServer.requests().isEmpty());
        click(activity, R.id.af_chb_agree);
        click(activity, R.id.af_btn_connect);

        // The stand-in sign-in, then POST /user answers that the phone must be confirmed.
        waitForFragment(activity, "input-number-fragment");
        // The user record made by POST /user exists before the phone is confirmed.
        assertEquals(1, mServer.state.users.size());

        click(activity, R.id.flc_tv_country);
        waitForFragment(activity, "choose_country_fragment");
        final ListView list = (ListView) activity.findViewById(R.id.fcc_list);
        TestSupport.waitFor("countries", () -> list.getAdapter() != null && list.getChildCount() > 0);
        // Scans every row for the name and keeps the index of the last match; it stays -1 if no
        // row has that name.
        int uk = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("United Kingdom".equals(((uk.co.ee.soldatia.models.CountryModel) list.getItemAtPosition(i)).getName())) {
                uk = i;
            }
        }
        // setSelection scrolls the row into view; getChildAt takes an index among visible
        // children, so the first visible position is subtracted, e.g. row 230 with 225 first shown
        // gives child 5.
        list.setSelection(uk);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(uk - list.getFirstVisiblePosition()), uk, uk);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Picking a country removes the country fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("choose_country_fragment"));

        ((EditText) activity.findViewById(R.id.flc_et_phone)).setText("7123456789");
        click(activity, R.id.flc_tv_connect);
        waitForFragment(activity, "sms_confirm_fragment");
        String code = mServer.state.smsSent.get(PHONE);
        assertNotNull(code);

        // A wrong code is refused with the wrong-code message, and the phone stays unconfirmed.
        ((EditText) activity.findViewById(R.id.fsc_et_code)).setText(code.equals("0000") ? "1111" : "0000");
        // The wrong code is chosen to differ from the real one: 1111 when the server sent 0000,
        // otherwise 0000.
        click(activity, R.id.fsc_tv_connect);
        TestSupport.waitFor("wrong code toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // The message is the resource text joined directly to the error suffix with no space, and
        // the comparison is exact.
        assertEquals(activity.getString(R.string.wrong_code) + "(Error code: 313)", ShadowToast.getTextOfLatestToast());
        // The user gets phone_numbers only once a code is accepted.
        assertFalse(mServer.state.users.values().iterator().next().has("phone_numbers"));

        ((EditText) activity.findViewById(R.id.fsc_et_code)).setText(code);
        click(activity, R.id.fsc_tv_connect);
        Intent home = waitForNextActivity(activity);
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("fromLoginScreen", false));

        // The phone is confirmed, and this phone is registered as a device with its push id.
        JsonObject user = mServer.state.users.values().iterator().next();
        // The user record now holds the confirmed number, and its device carries this phone's
        // identifier and the push id kept in SharedPrefs.
        assertEquals(PHONE, user.getAsJsonArray("phone_numbers").get(0).getAsJsonObject().get("number").getAsString());
        JsonObject device = State.devicesOf(user).get(0).getAsJsonObject();
        assertEquals("a1b2c3d4e5f60718", device.get("device_identifier").getAsString());
        assertEquals(SharedPrefs.getRegId(), device.get("_pushId").getAsString());
        assertTrue(SharedPrefs.isLoggedIn());
        // containsAll checks only that each call happened, not their order or how often.
        assertTrue(mServer.requests().containsAll(java.util.Arrays.asList("PUT /api/v1/user", "POST /api/v1/user",
                "GET /api/v1/country-codes", "POST /api/v1/user/request-sms", "POST /api/v1/user/confirm-sms",
                "GET /api/v1/user", "POST /api/v1/device")));

        // A second start, as after the process died: the stored login goes straight on, with no SMS.
        CurrentUserModel.getInstance().setFacebookAccessToken(null);
        // reset also clears users, so the confirmed record is put back under its own identifier
        // for the second launch to find.
        mServer.reset();
        mServer.state.users.put(user.get("user_identifier").getAsString(), user);
        SoldatiaLoginActivity second = launch().get();
        // A stored login hides the connect button at once.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.af_btn_connect).getVisibility());
        home = waitForNextActivity(second);
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        List<String> requests = mServer.requests();
        // Exact and ordered: the sign-in restores the user and updates the existing device with
        // PUT, with no SMS calls.
        assertEquals(java.util.Arrays.asList("POST /api/v1/user", "GET /api/v1/user", "PUT /api/v1/device"), requests);
    }

    /** The server's user of the stand-in's Facebook account, phone confirmed, and this phone marked as logged in. */
    private JsonObject storedLogin(boolean deviceOnServer) {
        JsonObject user = new JsonObject();
        user.addProperty("user_identifier", "user-9");
        // The same Facebook id the sign-in reports, so a restored login resolves to this record.
        user.addProperty("_socialNetworkUserId", "100000000000001");
        user.addProperty("stream_length", 600);
        user.add("phone_numbers", new com.google.gson.JsonParser().parse("[{\"number\":\"" + PHONE + "\"}]"));
        user.add("devices", new com.google.gson.JsonArray());
        // Controls whether the server knows a device with this phone's identifier.
        if (deviceOnServer) {
            JsonObject device = new JsonObject();
            device.addProperty("device_identifier", "a1b2c3d4e5f60718");
            device.addProperty("name", "phone");
            State.devicesOf(user).add(device);
        }
        // The map holds this same object, so properties callers add to the returned user after
        // this call are what the server serves.
        mServer.state.users.put("user-9", user);
        // With the token cleared and both flags set, launching must restore the session through
        // the server rather than from memory.
        CurrentUserModel.getInstance().setFacebookAccessToken(null);
        SharedPrefs.putLoggedIn(true);
        SharedPrefs.putDeviceRegistered(true);
        return user;
    }

    @Test
    public void deviceRegisteredHereButGoneFromTheServerLogsOut() {
        storedLogin(false);
        Intent next = waitForNextActivity(launch().get());
        // A device this phone thinks is registered but the server lacks ends the login: the screen
        // reopens itself with from_settings, clears the flag and never sends PUT /device.
        assertEquals(SoldatiaLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("from_settings", false));
        assertFalse(SharedPrefs.isLoggedIn());
        assertFalse(mServer.requests().contains("PUT /api/v1/device"));
    }

    @Test
    public void aFacebookProfileWithoutALastNameOffersTheSignInAgain() {
        storedLogin(true);
        // The last name is static state; the finally block puts it back so later tests get a full
        // profile.
        com.facebook.GraphRequest.setLocalLastName(null);
        try {
            SoldatiaLoginActivity activity = launch().get();
            TestSupport.waitFor("the sign-in button", () -> activity.findViewById(R.id.af_btn_connect).getVisibility() == View.VISIBLE);
            // The profile without a last name stops the restore before any server call and brings
            // back the sign-in button.
            assertTrue(mServer.requests().isEmpty());
        } finally {
            com.facebook.GraphRequest.setLocalLastName("User");
        }
    }

    @Test
    public void termsChangedOnTheServerReopensLoginWithTheTermsDialog() {
        // The stored user reports the terms as not confirmed.
        storedLogin(true).addProperty("tac_confirmed", false);
        Intent next = waitForNextActivity(launch().get());
        // The screen restarts itself with TAC_CHANGED_EXTRA and clears the login flag; building
        // that intent shows the terms-changed dialog.
        assertTrue(next.getBooleanExtra(SoldatiaLoginActivity.TAC_CHANGED_EXTRA, false));
        assertFalse(SharedPrefs.isLoggedIn());
        Robolectric.buildActivity(SoldatiaLoginActivity.class, next).setup();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.dialog_tac_changed_text));
    }

    @Test
    public void anOptionalUpdateOpensTheStorePageOfThisApp() {
        // A release that is not mandatory makes the screen offer an update dialog rather than
        // block.
        storedLogin(true).add("current_release", new com.google.gson.JsonParser().parse("{\"mandatory\":false,\"version\":\"2.0\"}"));
        SoldatiaLoginActivity activity = launch().get();
        TestSupport.waitFor("the update dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_update_app_yes) != null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_update_app_yes).performClick();
        // Accepting opens the market URI built from this app's package name.
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void notificationTapOpensItsReplayOnceTheUserIsRestored() {
        // Warm: the session of this process is still there.
        CurrentUserModel.getInstance().setFacebookAccessToken("token");
        // The token and user data are set in memory, so the session needs no restore from the
        // server.
        CurrentUserModel.getInstance().readUserData(new uk.co.ee.soldatia.models.UserData());
        SharedPrefs.putLoggedIn(true);
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), SoldatiaLoginActivity.class)
                .putExtra(BaseSoldatiaActivity.KEY_START_FROM_NOTIFICATION_FROM_LOGIN_ACTIVITY, true)
                .putExtra("start_activity_name", "ReplayActivity")
                .putExtra("identifier", "ev-7").putExtra("is_mine", true).putExtra("status", -1);
        // The notification extras reach ReplayActivity unchanged, and the empty request log shows
        // the warm session made no calls.
        Intent next = waitForNextActivity(Robolectric.buildActivity(SoldatiaLoginActivity.class, tap).setup().get());
        assertEquals(ReplayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ev-7", next.getStringExtra("identifier"));
        assertTrue(next.getBooleanExtra("is_mine", false));
        assertTrue(mServer.requests().isEmpty());
    }
}
