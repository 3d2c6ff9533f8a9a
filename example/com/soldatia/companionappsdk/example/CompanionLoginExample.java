/*
 * Example (README "Companion SDK example"): an app's Activity that uses the companion login SDK
 * against the replacement server, under Robolectric. It prints each listener call.
 *   mvn -B test -Dtest=CompanionLoginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.soldatia.companionappsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.soldatia.companionappsdk.LLFacebookLoginActivity;
import com.soldatia.companionappsdk.SoldatiaLogin;
import com.soldatia.companionappsdk.SoldatiaLoginListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubserver.StubServer;
import uk.co.ee.soldatia.TestSupport;

// The calling app is not this project's app, so a plain Application hosts the example.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CompanionLoginExample {

    /**
     * The number the example confirms; the test later reads the sent code from the stub server
     * under this same key, so both places must use one value.
     */
    static final String PHONE = "+447700900123";

    /** The calling app's activity: each step starts the next one, as an app would. */
    public static class ExampleActivity extends Activity implements SoldatiaLoginListener {
        /**
         * Every listener call in arrival order; waitFor looks only at the last entry, so a later
         * call hides an earlier one.
         */
        final List<String> mCalls = new ArrayList<String>();
        /**
         * Set by the test right after the activity is built; the listener methods use it to take
         * the next step.
         */
        SoldatiaLogin mLogin;
        /**
         * Null until onTermsAndConditionsNotAccepted hands the box over; the test ticks it before
         * trying the login again.
         */
        CheckBox mTermsBox;

        private void print(String call) {
            System.out.println("listener: " + call);
            mCalls.add(call);
        }

        @Override
        public void onTermsAndConditionsNotAccepted(String url, CheckBox checkBox) {
            print("onTermsAndConditionsNotAccepted(" + url + ")");
            mTermsBox = checkBox;
        }

        @Override
        public void onFacebookLoggedIn(String userId, String facebookToken, long expireDate, String username, String secondname) {
            print("onFacebookLoggedIn(" + userId + ", " + facebookToken + ", " + expireDate + ", " + username + ", " + secondname + ")");
            // Passes the Facebook token and user id straight on to the server login, which leads
            // to onSoldatiaLoggedIn.
            mLogin.loginToSoldatia("example-app", facebookToken, userId);
        }

        @Override
        public void onSoldatiaLoggedIn(boolean mustConfirmAccount) {
            print("onSoldatiaLoggedIn(" + mustConfirmAccount + ")");
            // An account that needs confirming goes requestSms, then the test's confirmSms, then
            // onSmsConfirmed; otherwise the token is restored at once. Both paths end in
            // onDeviceTokenRestored, the call the test waits for.
            if (mustConfirmAccount) {
                mLogin.requestSms(PHONE);
            } else {
                mLogin.restoreDeviceToken();
            }
        }

        @Override
        public void onSmsRequested() {
            // No next step here: the code arrives by SMS, so the test takes over.
            print("onSmsRequested()");
        }

        @Override
        public void onSmsConfirmed() {
            print("onSmsConfirmed()");
            mLogin.restoreDeviceToken();
        }

        @Override
        public void onDeviceTokenRestored(String loginDeviceToken) {
            print("onDeviceTokenRestored(" + loginDeviceToken + ")");
        }

        @Override
        public void onError(int error) {
            // An error is only recorded, so the chain stops and waitFor never sees the call it
            // expects.
            print("onError(" + error + ")");
        }
    }

    @Test
    public void logInConfirmPhoneAndRestoreDeviceToken() {
        StubServer server = StubServer.start();
        server.reset();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        activity.mLogin = new SoldatiaLogin(activity);

        // The next line uses mTermsBox, so this first attempt must have reached
        // onTermsAndConditionsNotAccepted before it returns.
        activity.mLogin.loginToFacebook("exampleapp");
        // The person reads the terms and ticks the box.
        activity.mTermsBox.setChecked(true);
        activity.mLogin.loginToFacebook("exampleapp");
        // Runs any work posted to the main looper, so the started page activity is recorded before
        // the next line reads it.
        shadowOf(Looper.getMainLooper()).idle();

        // The SDK opened the sign-in service's web page; it ends on a URL carrying the Facebook login.
        Intent pageIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Robolectric does not launch started activities itself, so the page is built by hand from
        // the recorded intent.
        LLFacebookLoginActivity page = Robolectric.buildActivity(LLFacebookLoginActivity.class, pageIntent).setup().get();
        // The WebView is the first child of a FrameLayout, which is the first child of the content
        // view; this path must follow the page's view tree.
        FrameLayout layout = (FrameLayout) ((FrameLayout) page.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) layout.getChildAt(0);
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
        // Calls the page's WebViewClient directly with the final redirect URL. The expiry is 30
        // days ahead: 30 × 86,400,000 ms = 2,592,000,000 ms, more than int holds, hence 30L.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "exampleapp://login?accessToken=EAAexample"
                + "&accessTokenExpDate=" + new SimpleDateFormat("dd-MM-yy").format(new Date(System.currentTimeMillis() + 30L * 86400000))
                + "&userId=100000000000002&userName=Ann&userSurname=Example");
        // Hands the page's result back to the calling activity, as the system would once the page
        // finishes.
        shadowOf(activity).receiveResult(pageIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        // The steps that follow run asynchronously, so the test waits on the recorded calls
        // instead of checking at once.
        waitFor(activity, "onSmsRequested()");
        // The person reads the code on the phone.
        String code;
        // Reads smsSent under server.state's monitor, so the read is ordered with writes made
        // while holding it.
        synchronized (server.state) {
            code = server.state.smsSent.get(PHONE);
        }
        activity.mLogin.confirmSms(PHONE, code);
        // Matched by prefix because the restored token is not known in advance.
        waitFor(activity, "onDeviceTokenRestored");
    }

    private static void waitFor(final ExampleActivity activity, final String call) {
        // A prefix match on the last call only, e.g. "onSmsRequested()" matches that call but not
        // an earlier one followed by onError.
        TestSupport.waitFor(call, () -> !activity.mCalls.isEmpty()
                && activity.mCalls.get(activity.mCalls.size() - 1).startsWith(call));
    }
}
