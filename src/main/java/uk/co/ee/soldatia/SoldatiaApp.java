/*
 * Sets up the app's shared helpers once per process and reads the installed version code. onCreate
 * initialises the preferences, the fonts and the Facebook SDK in the Application, which Android
 * creates before any activity, so screens can use them at once.
 */
package uk.co.ee.soldatia;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.FacebookSdk;

import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.SharedPrefs;

public class SoldatiaApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Both helpers are given the Application itself as their context, not an activity.
        SharedPrefs.init(this);
        FontsManager.init(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    /**
     * The installed versionCode, compared with the one stored beside the GCM registration id.
     */
    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package, so NameNotFoundException is not expected
            // here; it is rethrown unchecked, and callers get no fallback value.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
