package com.soldatia.companionappsdk;

import android.widget.CheckBox;

/**
 * Implemented by the activity passed to SoldatiaLogin. Callbacks driven by task results arrive on
 * the UI thread.
 */
public interface SoldatiaLoginListener {
    /**
     * Called when facebook login is completed.
     * @param userId
     * @param facebookToken
     * @param expireDate
     * @param username
     * @param secondname
     */
    void onFacebookLoggedIn(String userId, String facebookToken, long expireDate, String username, String secondname);
    /**
     * Called when login to the service is completed
     */
    void onSoldatiaLoggedIn(boolean mustConfirmAccount);
    /**
     * Called when the login token of this device is fetched from the server or the device was added.
     * @param loginDeviceToken Login token of this device.
     */
    void onDeviceTokenRestored(String loginDeviceToken);
    /**
     * Called after requestSms succeeds; the server content is not passed on.
     */
    void onSmsRequested();
    /**
     * Called after confirmSms succeeds; no data comes with it.
     */
    void onSmsConfirmed();
    /**
     * Called when one of the operations with the server failed.
     * @param error Specifies error code. See the ERROR_ constants in SoldatiaLogin.
     */
    void onError(int error);

    /**
     * Called when terms and conditions weren't yet accepted.
     * You need to load terms-and-conditions page and print it to user.
     * User must be able to check acceptTerms check box in order to continue
     * @param url link to terms and conditions for current locol
     * @param checkBox CheckBox that must be pinted on the UI. User must be able to check it in order to accept terms and conditions
     */
    void onTermsAndConditionsNotAccepted(String url, CheckBox checkBox);
}
