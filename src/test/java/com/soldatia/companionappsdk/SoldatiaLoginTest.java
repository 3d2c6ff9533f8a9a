/*
 * Runs the login SDK under Robolectric from a caller activity that records each listener call as a
 * string, against the stub server reset before each test. Each test calls a SoldatiaLogin method,
 * then reads mCalls directly when the result is there as soon as the call returns, or through next
 * when it may come later. The tests cover the terms check and the web-page social login with its
 * stored token, that login surviving activity re-creation, parsing of the login URL, the phone
 * confirmation and device token steps, and the error given without a session.
 */
package com.soldatia.companionappsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;
import uk.co.ee.soldatia.TestSupport;

/** The SDK's jobs as a calling app drives them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoldatiaLoginTest {

    private static final String PHONE = "+447700900123";

    /**
     * Implements the listener itself so the SDK calls back into the activity it was built with;
     * each call is appended to mCalls in order, with its arguments joined by spaces.
     */
    public static class CallerActivity extends Activity implements SoldatiaLoginListener {
        final List<String> mCalls = new ArrayList<String>();
        /**
         * Kept from the last terms callback so a test can tick it or put it in a layout.
         */
        CheckBox mTermsBox;

        @Override
        public void onTermsAndConditionsNotAccepted(String url, CheckBox checkBox) {
            mCalls.add("terms " + url);
            mTermsBox = checkBox;
        }

        @Override
        public void onFacebookLoggedIn(String userId, String facebookToken, long expireDate, String username, String secondname) {
            mCalls.add("facebook " + userId + " " + facebookToken + " " + expireDate + " " + username + " " + secondname);
        }

        @Override
        public void onSoldatiaLoggedIn(boolean mustConfirmAccount) {
            mCalls.add("soldatia " + mustConfirmAccount);
        }

        @Override
        public void onDeviceTokenRestored(String loginDeviceToken) {
            mCalls.add("device " + loginDeviceToken);
        }

        @Override
        public void onSmsRequested() {
            mCalls.add("smsRequested");
        }

        @Override
        public void onSmsConfirmed() {
            mCalls.add("smsConfirmed");
        }

        @Override
        public void onError(int error) {
            mCalls.add("error " + error);
        }
    }

    private StubServer mServer;
    private CallerActivity mActivity;
    private SoldatiaLogin mLogin;

    @Before
    public void setUp() {
        mServer = StubServer.start();
        mServer.reset();
        // A fresh activity for each test, so mCalls starts empty.
        mActivity = Robolectric.buildActivity(CallerActivity.class).setup().get();
        mLogin = new SoldatiaLogin(mActivity);
        // The terms box is static: a previous test may have ticked it.
        mLogin.logOut();
    }

    /** Waits for the next listener call and returns it. */
    private String next() {
        // Index of the call waited for: the first one added after this point.
        final int count = mActivity.mCalls.size();
        TestSupport.waitFor("a listener call", () -> mActivity.mCalls.size() > count);
        return mActivity.mCalls.get(count);
    }

    private int requests(String request) {
        // Counts exact matches of a method-and-path string in the stub server's request log.
        return Collections.frequency(mServer.requests(), request);
    }

    @Test
    public void facebookLoginAsksForTermsThenOpensThePageAndKeepsTheToken() {
        mLogin.loginToFacebook("caller");
        // With the terms unticked, the first login only reports the terms page and its checkbox.
        assertEquals("terms https://companion-service.example/api/v1/terms-and-conditions?locale=en", mActivity.mCalls.get(0));
        mActivity.mTermsBox.setChecked(true);
        mLogin.loginToFacebook("caller");
        // Runs posted main-thread work so the login step launches the page activity.
        shadowOf(Looper.getMainLooper()).idle();

        Intent pageIntent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        LLFacebookLoginActivity page = Robolectric.buildActivity(LLFacebookLoginActivity.class, pageIntent).setup().get();
        // The WebView is expected as the first child of the first child of the content frame.
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("https://preprod.companion-api.example/en/facebook/login?appurl=caller", shadowOf(webView).getLastLoadedUrl());
        // Handing the WebView client a URL in the caller's scheme plays the page's final redirect;
        // the page reads its query and finishes with the result.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "caller://done?accessToken=tok1&accessTokenExpDate=31-12-40&userId=42&userName=Ann&userSurname=Lee");
        assertTrue(page.isFinishing());
        // Delivers the page's result to the caller activity, as the system would on return.
        shadowOf(mActivity).receiveResult(pageIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // The expected expiry is the local midnight of the day in the redirect's expiry field, in
        // milliseconds; GregorianCalendar counts months from zero.
        String loggedIn = "facebook 42 tok1 " + new java.util.GregorianCalendar(2040, 11, 31).getTimeInMillis() + " Ann Lee";
        assertEquals(loggedIn, mActivity.mCalls.get(1));
        shadowOf(Looper.getMainLooper()).idle();
        // The login fragment has removed itself.
        assertNull(mActivity.getFragmentManager().findFragmentByTag(LLFacebookLoginFragment.TAG));

        // The stored, unexpired token is handed back at once by a new instance, with no page.
        new SoldatiaLogin(mActivity).loginToFacebook("caller");
        assertEquals(loggedIn, mActivity.mCalls.get(2));
        assertNull(shadowOf(mActivity).getNextStartedActivityForResult());

        // Logging out forgets the token and the terms.
        mLogin.logOut();
        mLogin.loginToFacebook("caller");
        assertTrue(mActivity.mCalls.get(3).startsWith("terms "));
    }

    @Test
    public void aRecreatedActivityShowsItsOwnTermsBoxAndGetsTheLoginAlreadyStarted() {
        ActivityController<CallerActivity> controller = Robolectric.buildActivity(CallerActivity.class).setup();
        // With the terms unticked this only hands the first activity a terms box, which the test
        // puts in its layout.
        new SoldatiaLogin(controller.get()).loginToFacebook("caller");
        ((ViewGroup) controller.get().findViewById(android.R.id.content)).addView(controller.get().mTermsBox);
        // Re-creation destroys the activity and builds a new instance from its saved state, as a
        // rotation does.
        controller.recreate();
        CallerActivity rotated = controller.get();
        SoldatiaLogin login = new SoldatiaLogin(rotated);
        login.loginToFacebook("caller");
        ((ViewGroup) rotated.findViewById(android.R.id.content)).addView(rotated.mTermsBox);
        // The new login builds its checkbox on the new activity rather than reusing the first
        // activity's box.
        assertSame(rotated, rotated.mTermsBox.getContext());

        rotated.mTermsBox.setChecked(true);
        login.loginToFacebook("caller");
        shadowOf(Looper.getMainLooper()).idle();
        Intent pageIntent = shadowOf(rotated).getNextStartedActivityForResult().intent;
        // Re-created while the page is open, so the page's result has to reach the new instance.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The restored login fragment opens no second page; the first page's result reaches the new activity.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        shadowOf(controller.get()).receiveResult(pageIntent, Activity.RESULT_OK,
                new Intent().putExtra(LLFacebookLoginFragment.KEY_FB_TOKEN, "tok1"));
        // The result carries only the token, so the expected line has null id and names and a 0
        // expiry.
        assertEquals("facebook null tok1 0 null null", controller.get().mCalls.get(0));
    }

    @Test
    public void aLoginUrlWithoutExpiryGivesNoDate() {
        // Reads the redirect URL's query into a Bundle under the fragment's keys; the missing
        // expiry comes back as -1 rather than 0.
        Bundle data = ParserParamsFacebook.parseParams("caller://done?accessToken=tok1&userId=42");
        assertEquals("tok1", data.getString(LLFacebookLoginFragment.KEY_FB_TOKEN));
        assertEquals(-1, data.getLong(LLFacebookLoginFragment.KEY_TOKEN_EXPIRATION_TIME));
    }

    @Test
    public void logInConfirmThePhoneAndRestoreTheDeviceToken() {
        mLogin.loginToSoldatia("caller-app", "tok1", "42");
        // The expected true means the caller is asked to confirm the account, which the SMS steps
        // below do.
        assertEquals("soldatia true", next());
        mLogin.requestSms(PHONE);
        assertEquals("smsRequested", next());
        String code;
        // Reads the code the stub server recorded for this number while holding the state's lock.
        synchronized (mServer.state) {
            code = mServer.state.smsSent.get(PHONE);
        }
        // Appending a digit gives a code that cannot match, so the server answers with
        // ERROR_WRONG_CODE.
        mLogin.confirmSms(PHONE, code + "9");
        assertEquals("error " + SoldatiaLogin.ERROR_WRONG_CODE, next());
        mLogin.confirmSms(PHONE, code);
        assertEquals("smsConfirmed", next());

        assertFalse(mLogin.isDeviceAdded());
        mLogin.restoreDeviceToken();
        String token = next();
        // The token must be non-empty after the fixed prefix.
        assertTrue(token, token.length() > "device ".length());
        assertTrue(mLogin.isDeviceAdded());
        // The second time the device is found in the list, with the same token.
        mLogin.restoreDeviceToken();
        assertEquals(token, next());
        // A single POST shows that the second restore found the device in the list instead of
        // adding another; each restore fetched the list once.
        assertEquals(1, requests("POST /api/v1/device"));
        assertEquals(2, requests("GET /api/v1/devices"));
    }

    @Test
    public void aCallWithoutSessionIsNotLoggedIn() {
        // setUp's logOut leaves no session, so the device call ends in an error instead of a
        // token.
        mLogin.restoreDeviceToken();
        assertEquals("error " + SoldatiaLogin.ERROR_NOT_LOGGED_IN, next());
    }
}
