package com.soldatia.companionappsdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.CheckBox;

import java.util.List;
import java.util.Locale;

/**
 * Implements logging into the service using facebook account.
 * How to use:
 * 1. Call loginToFacebook. If terms and conditions weren't accepted yet, SoldatiaLoginListener.onTermsAndConditionsNotAccepted is called.
 * If managed to login automatically, SoldatiaLoginListener.onFacebookLoggedIn is called, otherwise LLFacebookLoginFragment is shown.
 * 2. Use loginToSoldatia to create an account and log in with it. You'll get a callback in SoldatiaLoginListener.
 * 3. (optional if the account requires confirmation i.e. SoldatiaLoginListener.onSoldatiaLoggedIn got true) Use
 * requestSms to request confirmation code by sms
 * 4. (optional if 3 is done and SoldatiaLoginListener.onSmsRequested is called) use confirmSms to confirm the account. If success
 * SoldatiaLoginListener.onSmsConfirmed is called.
 * 5. Use restoreDeviceToken to get the camera token from the servers. If this device wasn't added earlier, it is added.
 * The token is passed to SoldatiaLoginListener.onDeviceTokenRestored.
 */
public class SoldatiaLogin {
    /**The library version*/
    public static final int VERSION = 6;
    /** The user isn't logged in. Use loginToSoldatia to log in */
    public static final int ERROR_NOT_LOGGED_IN = 9;
    /** The sms code entered in confirmSms is wrong. */
    public static final int ERROR_WRONG_CODE = 10;
    /** The phone number is wrong. */
    public static final int ERROR_WRONG_NUMBER = 11;
    /** The phone number is already reserved. */
    public static final int ERROR_NUMBER_USED = 12;
    /** The activation code was expired. Use requestSms to get new code */
    public static final int ERROR_ACTIVATION_EXPIRED = 13;
    /** The facebook token was rejected. Stored credentials are cleared. */
    public static final int ERROR_BAD_FB_TOKEN = 14;

    /**
     * Reported when a request gets no reply. TaskJsonResult marks an empty reply with id 20, and
     * resultContainsError maps that id to this code.
     */
    public static final int ERROR_SERVER_UNAVAILABLE = 20;

    /**
     * Reported when the server sends error id 503.
     */
    public static final int ERROR_SERVER_INTERNAL = 21;
    /** Unknow error arrived from server*/
    public static final int ERROR_UNKNOWN = 19;
    /**
     * This is the task started last. onPostExecute picks its branch by this field's type, so only
     * one task should run at a time. Otherwise a finished task's result is read as if it came from
     * the newer task.
     */
    private TaskBase mTask;
    private SoldatiaLoginListener mLoginListener;
    private Activity mClientActivity;
    private HelperSharedPrefs mSharedPrefs;
    private String mTermsAndConditionsUrl;
    /**
     * Static, so SoldatiaLogin instances share one box, made anew for each new activity (see the
     * constructor). Its checked state stands for accepted terms.
     */
    private static CheckBox sCheckBox;
    private TaskBase.TaskCallbacks mTaskCallbacks = new TaskBase.TaskCallbacks()
    {
        @Override
        public void onPreExecute() {
            //do nothing
        }

        @Override
        public void onProgressUpdate(Object... progress) {
            //do nothing
        }

        // Runs on the UI thread when a task finishes. Errors are reported through onError and
        // handling stops there. Otherwise the content type depends on the task: a Boolean for
        // TaskAuth, a device list for TaskFetchDevices, a token String for TaskAddDevice.
        @Override
        public void onPostExecute(Object result) {
            if (mLoginListener == null)
                return;
            if (resultContainsError((ResultBase)result))
                return;
            ResultSuccess resultSuccess = (ResultSuccess)result;
            if (mTask instanceof TaskAuth) {
                mLoginListener.onSoldatiaLoggedIn((Boolean)resultSuccess.getContent());
            }
            else if (mTask instanceof TaskFetchDevices) {
                List<ModelDevice> devices = (List<ModelDevice>)resultSuccess.getContent();
                // If the list has no entry for this device, the device is added, and the token
                // then comes from TaskAddDevice.
                ModelDevice myDevice = mDeviceManager.findMyDevice(devices);
                if (myDevice == null)
                {
                    addDevice();
                }
                else
                {
                    saveDeviceTokenAndNotify(myDevice.getDeviceToken());
                }
            }
            else if (mTask instanceof TaskFetchTermsAndConditions)
            {
                Locale current = mClientActivity.getResources().getConfiguration().locale;
                // Keeps only the first two characters of the locale, e.g. "en_US" gives "en".
                String locale = current.toString().substring(0, 2);
                mTermsAndConditionsUrl = "https://companion-service.example/api/v1/terms-and-conditions?locale="+locale;
                mLoginListener.onTermsAndConditionsNotAccepted(mTermsAndConditionsUrl, sCheckBox);
            }
            else if (mTask instanceof TaskAddDevice)
            {
                saveDeviceTokenAndNotify((String) resultSuccess.getContent());
            }
            else if (mTask instanceof TaskRequestSms) {
                mLoginListener.onSmsRequested();
            }
            else
            {
                // This is the remaining case, reached by TaskConfirmSms or any task type not
                // matched above.
                mLoginListener.onSmsConfirmed();
            }
        }
    };
    private LLFacebookLoginFragment mLoginFragment;

    private DeviceManager mDeviceManager;

    /**
     * Inizializes the sdk
     * @param activity Activity that implements SoldatiaLoginListener interface. It receives all callbacks.
     */
    public SoldatiaLogin(Activity activity) {
        // All callbacks go to the activity itself, so it must implement the listener.
        if (!(activity instanceof SoldatiaLoginListener))
            throw new IllegalArgumentException("Activity must implement SoldatiaLoginListener interface");
        mClientActivity = activity;
        mLoginListener = (SoldatiaLoginListener)mClientActivity;
        mSharedPrefs = new HelperSharedPrefs(mClientActivity);
        // DeviceManager is a singleton, and each new SoldatiaLogin re-inits it with its own
        // activity.
        mDeviceManager = DeviceManager.getInstance();
        mDeviceManager.init(mClientActivity);
        // The box is made with the activity it is shown in; an instance for another activity gets
        // a new box, and the checked state carries over from the previous one.
        if (sCheckBox == null || sCheckBox.getContext() != mClientActivity) {
            CheckBox checkBox = new CheckBox(mClientActivity);
            checkBox.setChecked(sCheckBox != null && sCheckBox.isChecked());
            sCheckBox = checkBox;
        }
    }

    /**
     * Try to login immediatly to facebook. If facebook token was obtained earlyer it just sets token and calls onFacebookLoggedIn
     * If login is necessary, shows facebook dialog
     * @param urlScheme Url scheme passed to the login fragment as "company_name".
     */
    public void loginToFacebook(String urlScheme)
    {
        // Terms are asked for only when no Facebook token is stored and the box is unchecked. A
        // stored token skips the prompt even if the box is unchecked.
        if (mSharedPrefs.getFacebookToken() == null && !sCheckBox.isChecked()) {
            // The URL is built once per instance and reused on later calls.
            if (mTermsAndConditionsUrl == null) {
                Locale current = mClientActivity.getResources().getConfiguration().locale;
                String locale = current.toString().substring(0, 2);
                mTermsAndConditionsUrl = "https://companion-service.example/api/v1/terms-and-conditions?locale="+locale;
                mLoginListener.onTermsAndConditionsNotAccepted(mTermsAndConditionsUrl, sCheckBox);
            }
            else {
                mLoginListener.onTermsAndConditionsNotAccepted(mTermsAndConditionsUrl, sCheckBox);
            }
        }
        else if (loginToFacebookRequired()) {
            // Create Fragment for Login Intent
            FragmentManager fManager = mClientActivity.getFragmentManager();
            // A leftover login fragment is removed so that only one fragment with this tag is
            // attached.
            Fragment existingFragment = fManager.findFragmentByTag(LLFacebookLoginFragment.TAG);
            // check if fragment has already been added
            if (existingFragment != null) {
                // Already attached, remove it before adding a new one
                fManager.beginTransaction().remove(existingFragment).commit();
            }
            // Create a new login Fragment
            mLoginFragment = new LLFacebookLoginFragment();
            //pass arguments
            Bundle args = new Bundle();
            // The fragment reads the scheme under the key "company_name".
            args.putString("company_name", urlScheme);
            mLoginFragment.setArguments(args);
            // Add the fragment without a container view
            fManager.beginTransaction().add(mLoginFragment, LLFacebookLoginFragment.TAG).commit();
        }
        else
            mLoginListener.onFacebookLoggedIn(mSharedPrefs.getUserId(), mSharedPrefs.getFacebookToken(), mSharedPrefs.getExpireDate(), mSharedPrefs.getFirstName(), mSharedPrefs.getLastName());
    }

    /**
     * Try to log in or create new acoount with facebook user token and id.
     */
    public void loginToSoldatia(String appId, String fbToken, String fbUserId)
    {
        mTask = new TaskAuth(mTaskCallbacks, new ParamsAuth(appId, fbToken, fbUserId));
        mTask.execute();
    }

    /**
     * Use this function when user has entered phone number during login process
     */
    public void requestSms(String phoneNumber)
    {
        // A null access token makes JSONObject.put drop the key, so the body holds only
        // phoneNumber.
        mTask = new TaskRequestSms(mTaskCallbacks, new ParamsSmsRequest(null, phoneNumber));
        mTask.execute();
    }

    /**
     * Use this function when user has received confirmation code and entered it during login process.
     */
    public void confirmSms(String phoneNumber, String confirmationCode)
    {

        // As in requestSms, the null access token leaves accessToken out of the body.
        mTask = new TaskConfirmSms(mTaskCallbacks, new ParamsSmsConfirm(null, phoneNumber, confirmationCode));
        mTask.execute();
    }

    /**
     * Clears stored credentials and terms acceptance. The expire date of -1 makes
     * loginToFacebookRequired true even if a token were present.
     */
    public void logOut()
    {
        mSharedPrefs
                .setExpireDate(-1)
                .setFacebookToken(null)
                .setCameraToken(null)
                .setFirstName("")
                .setLastName("")
                .setUserId("")
                .setTermsAccepted(false);
        if (sCheckBox != null)
            sCheckBox.setChecked(false);
        // Removing all WebView cookies means the next Facebook login starts without the previous
        // session.
        CookieSyncManager.createInstance(mClientActivity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * True once a camera token has been saved by a device task, until logOut clears it.
     */
    public boolean isDeviceAdded()
    {
        return mSharedPrefs.getCameraToken()!=null;
    }

    public void setDeviceInfo(String uniqueIdentifier, String deviceModel)
    {
        mDeviceManager.setDeviceData(uniqueIdentifier, deviceModel);
    }

    /**
     * Fetches the account's devices and adds this device if it is missing. Either way,
     * onDeviceTokenRestored receives the token.
     */
    public void restoreDeviceToken()
    {
        mTask = new TaskFetchDevices(mTaskCallbacks);
        mTask.execute();
    }

    private void addDevice() {
        ModelDevice device = mDeviceManager.createMyDevice();
        mTask = new TaskAddDevice(mTaskCallbacks, device);
        mTask.execute();
    }

    /**
     * The expire date is in milliseconds since the epoch. A token stays usable while now <= expire
     * date, e.g. a stored 1000 with now at 2000 means expired.
     */
    private boolean loginToFacebookRequired()
    {
        String facebookToken = mSharedPrefs.getFacebookToken();
        long expirationTime = mSharedPrefs.getExpireDate();
        long timeNow = System.currentTimeMillis();
        return facebookToken == null || timeNow > expirationTime;
    }

    /**
     * Returns true and calls onError when the result is a ResultError. Unlisted ids, including the
     * -1 that TaskJsonResult uses for parse failures, become ERROR_UNKNOWN.
     */
    private boolean resultContainsError(ResultBase result) {
        boolean error = false;
        if (result instanceof ResultError) {
            error = true;
            ResultError resultError = (ResultError)result;
            int errorId =resultError.getErrorId();
            switch (errorId) {
                case Errors.NOT_LOGGED_IN:
                    mLoginListener.onError(ERROR_NOT_LOGGED_IN);
                    break;
                case 20:
                    //no answer from server
                    mLoginListener.onError(ERROR_SERVER_UNAVAILABLE);
                    break;
                case Errors.SMS_SERVER_ISSUE:
                case Errors.PHONE_NUMBER_PARSE_ERROR:
                    mLoginListener.onError(ERROR_WRONG_NUMBER);
                    break;
                case Errors.PHONE_NUMBER_USED:
                    mLoginListener.onError(ERROR_NUMBER_USED);
                    break;
                case Errors.ACTIVATION_CODE_WRONG:
                    mLoginListener.onError(ERROR_WRONG_CODE);
                    break;
                case Errors.ACTIVATION_CODE_EXPIRED:
                    mLoginListener.onError(ERROR_ACTIVATION_EXPIRED);
                    break;
                case Errors.FB_EXCEPTION:
                case Errors.FB_WRONG_TOKEN:
                case Errors.FB_EXCEPTION_USER_TOKEN:
                    //Clear credentials and notify the control
                    logOut();
                    sCheckBox.setChecked(true);
                    mLoginListener.onError(ERROR_BAD_FB_TOKEN);
                    break;
                case Errors.INTERNAL_SERVER_ERROR:
                    mLoginListener.onError(ERROR_SERVER_INTERNAL);
                    break;
                default:
                    mLoginListener.onError(ERROR_UNKNOWN);
                    break;
            }
        }
        return error;
    }

    /**
     * The token is saved first, so isDeviceAdded is already true when the listener runs.
     */
    private void saveDeviceTokenAndNotify(String deviceLoginToken) {
        mSharedPrefs.setCameraToken(deviceLoginToken);
        if (mLoginListener != null)
            mLoginListener.onDeviceTokenRestored(deviceLoginToken);
    }
}
