/*
 * Headless fragment that runs one login and reports the result to its host activity. On the first
 * attach it starts the external login app if the package named in LL_PACKAGE_NAME is installed,
 * and LLFacebookLoginActivity otherwise, in both cases for REQUEST_AUTH. onActivityResult saves a
 * successful result through HelperSharedPrefs, passes it to the host's SoldatiaLoginListener, and
 * then removes the fragment whatever the outcome. The KEY_ constants name the extras that both
 * sides exchange.
 */
package com.soldatia.companionappsdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Must be added with arguments holding KEY_COMPANY_NAME. The host activity must implement
 * SoldatiaLoginListener or onAttach throws ClassCastException.
 */
public class LLFacebookLoginFragment extends Fragment {

    public static final String TAG = LLFacebookLoginFragment.class.getName();

    public static final int REQUEST_AUTH = 124;
    public static final int REQUEST_TERMS = 125;
    public static final String KEY_REQUEST_CODE = "request_code";
    public static final String KEY_FROM_OTHER_APP = "from_other_app";
    public static final String KEY_COMPANY_NAME = "company_name";

    /**
     * Result extra keys: ParserParamsFacebook fills them for the web flow, and onActivityResult
     * reads them.
     */
    public static final String KEY_FB_TOKEN = "facebook_token";
    public static final String KEY_FB_USER_ID = "facebook_user_id";
    public static final String KEY_FIRST_NAME = "first_name";
    public static final String KEY_LAST_NAME = "last_name";
    public static final String KEY_TOKEN_EXPIRATION_TIME = "token_expiration_time";

    private static final String LL_PACKAGE_NAME = "com.soldatia.android";
    private static final String LL_ACTIVITY_NAME = "com.soldatia.android.activities.SoldatiaLoginActivity";
    /**
     * Kept in the arguments Bundle, not in a field, so the flag survives when the fragment is
     * recreated with its arguments.
     */
    private static final String KEY_AUTH_STARTED = "auth_started";

    private SoldatiaLoginListener mCallback;
    private String mCompanyName;

    private HelperSharedPrefs mSharedPrefs;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = ((SoldatiaLoginListener) activity);
        mSharedPrefs = new HelperSharedPrefs(activity);
        // If the fragment was added without arguments, getArguments() returns null and this line
        // throws NullPointerException.
        mCompanyName = getArguments().getString(KEY_COMPANY_NAME);
        // Authentication starts on the first attach only. A fragment restored with a recreated
        // activity keeps its arguments and waits for the result of the login already started.
        if (!getArguments().getBoolean(KEY_AUTH_STARTED)) {
            getArguments().putBoolean(KEY_AUTH_STARTED, true);
            startAuth();
        }
    }

    private void startAuth() {
        if (liveLifeInstalled()) {
            startLiveLifeActivity();
        } else {
            startWebViewActivity();
        }
    }

    /**
     * Detects the app by asking PackageManager for its package info; NameNotFoundException means
     * the app is not installed.
     */
    private boolean liveLifeInstalled() {
        PackageManager pm = getActivity().getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(LL_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing as unable to find live life
        }
        return app_installed;
    }

    private void startLiveLifeActivity() {
        Intent intent= new Intent();
        intent.setComponent(new ComponentName(LL_PACKAGE_NAME,LL_ACTIVITY_NAME));
        intent.putExtra(KEY_FROM_OTHER_APP, true);
        intent.putExtra("from_settings", true);
        // onActivityResult reads the same KEY_FB_* extras whichever activity answered, so the
        // external app's result has to use these key names.
        startActivityForResult(intent, REQUEST_AUTH);
    }

    private void startWebViewActivity() {
        Intent intent = new Intent(getActivity(), LLFacebookLoginActivity.class);
        intent.putExtra(KEY_COMPANY_NAME, mCompanyName);
        intent.putExtra(KEY_REQUEST_CODE, REQUEST_AUTH);
        startActivityForResult(intent, REQUEST_AUTH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any RESULT_OK result counts as a login. A missing string
        // extra becomes null and a missing expiry becomes 0, while the web flow itself sends -1
        // when it cannot parse the date.
        if (resultCode == Activity.RESULT_OK) {
            String fbToken = data.getStringExtra(KEY_FB_TOKEN);
            String fbUserId = data.getStringExtra(KEY_FB_USER_ID);
            String userFirstName = data.getStringExtra(KEY_FIRST_NAME);
            String userLastName = data.getStringExtra(KEY_LAST_NAME);
            long tokenExpirationTime = data.getLongExtra(KEY_TOKEN_EXPIRATION_TIME, 0);
            // Both fields are set in onAttach; these checks skip saving and reporting when they
            // are null.
            if (mSharedPrefs != null) {
                mSharedPrefs.setExpireDate(tokenExpirationTime)
                .setFacebookToken(fbToken)
                .setUserId(fbUserId)
                .setFirstName(userFirstName)
                .setLastName(userLastName);
            }
            if (mCallback != null) {
                mCallback.onFacebookLoggedIn(fbUserId, fbToken, tokenExpirationTime, userFirstName, userLastName);
            }
        }

        // Runs for every result, cancelled ones included. The removed fragment's arguments keep
        // KEY_AUTH_STARTED set to true, so a new login needs a new fragment with fresh arguments.
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
