package uk.co.ee.soldatia.helpers;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import uk.co.ee.soldatia.SoldatiaApp;

public class GCMManager {

    public String SENDER_ID = "YOUR_SENDER_ID";

    private static final String TAG = GCMManager.class.getSimpleName();

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private Context mContext;

    private GoogleCloudMessaging mGcm;

    /**
     * The context is kept for the app version and Play Services lookups.
     */
    public GCMManager(Context context) {
        mContext = context;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    public String getRegistrationId() {
        // An empty stored ID means no registration, and the version check is skipped.
        String registrationId = SharedPrefs.getRegId();
        if (registrationId.isEmpty()) {
            Logger.i(TAG, "Registration not found.");
            return "";
        }
        // If the app version changed since the ID was stored, treat the ID as missing.
        int registeredVersion = SharedPrefs.getAppVersion();
        int currentVersion = SoldatiaApp.getAppVersion(mContext);
        if (registeredVersion != currentVersion) {
            Logger.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Only reports availability. Any result other than SUCCESS, even one the user could resolve,
     * gives false.
     */
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        boolean result = true;
        if (resultCode != ConnectionResult.SUCCESS) {
            Logger.i(TAG, "This device is not supported.");
            result = false;
        }
        return result;
    }

    /**
     * The app version is saved alongside the ID so getRegistrationId can reject an ID stored by a
     * different version.
     */
    public void storeRegistrationId(String regid) {
        final int appVersion = SoldatiaApp.getAppVersion(mContext);
        Logger.i(TAG, "Saving regId on app version " + appVersion);
        SharedPrefs.setRegId(regid);
        SharedPrefs.setAppVersion(appVersion);
    }

}
