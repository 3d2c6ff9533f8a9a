/*
 * Wraps two private SharedPreferences files behind static getters and setters. One holds login,
 * device registration, push registration id, app version, recording and upload settings. The other
 * holds server URLs, the all-countries flag and logging. init must run before any accessor, since
 * every accessor reads the static fields init assigns. Every write uses commit, which stores
 * synchronously and blocks the caller until done.
 */
package uk.co.ee.soldatia.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import uk.co.ee.soldatia.activities.SettingsActivity;

public class SharedPrefs {

    public static final String KEY_CURRENT_UPLOAD = "currentUploadMode";
    /**
     * Main preferences file, the target of most accessors.
     */
    private static SharedPreferences sInstance;
    /**
     * Second file, used only by the URL, all-countries and logging accessors.
     */
    private static SharedPreferences dInstance;

    private static final String APP_VERSION = "appVersion";
    private static final String LOGGED_IN = "logged_in";
    private static final String RECORDING_ENABLED = "recording-enabled";
    private static final String DEVICE_REGISTERED = "device_registered";
    private static final String MY_DEVICE_ID = "my_device_id";
    private static final String BASE_URL = "base_url";
    private static final String WEB_SOCKET_URL = "web_socket_url";
    private static final String ALL_COUNTRIES_ENABLED = "all_countries_enabled";
    private static final String LOGGING = "logging";
    private static final String REG_ID = "registration_id";
    /**
     * Upload modes stored under KEY_CURRENT_UPLOAD; manual is returned when nothing has been
     * stored.
     */
    public static final int UPLOAD_MANUAL = 10;
    public static final int UPLOAD_AUTO_WIFI = 11;
    public static final int UPLOAD_AUTO_ALL = 12;
    private static final String IS_LOGIN_ACTIVITY_ALIVE = "isLoginActivityAlive";

    public static void init(Context context) {
        sInstance = context.getSharedPreferences("com.maxlab.livelife", Context.MODE_PRIVATE);
        dInstance = context.getSharedPreferences("com.maxlab.livelife.develop", Context.MODE_PRIVATE);
    }

    public static void setUploadMode(int uploadMode) {
        sInstance.edit().putInt(KEY_CURRENT_UPLOAD, uploadMode).commit();
    }

    public static int getUploadMode() {
        return sInstance.getInt(KEY_CURRENT_UPLOAD, UPLOAD_MANUAL);
    }

    public static void registerMyDevice(String deviceId) {
        sInstance.edit().putString(MY_DEVICE_ID, deviceId).commit();
    }

    public static void putDeviceRegistered(boolean registered) {
        sInstance.edit().putBoolean(DEVICE_REGISTERED, registered).commit();
    }

    public static boolean isDeviceRegistered() {
        return sInstance.getBoolean(DEVICE_REGISTERED, false);
    }

    public static String getMyDeviceId() {
        return sInstance.getString(MY_DEVICE_ID, null);
    }

    public static void setAppVersion(int appVersion) {
        sInstance.edit().putInt(APP_VERSION, appVersion).commit();
    }

    /**
     * Returns -1 when no version has been stored yet.
     */
    public static int getAppVersion() {
        return sInstance.getInt(APP_VERSION, -1);
    }

    /**
     * Returns an empty string, not null, when no registration id is stored.
     */
    public static String getRegId() {
        return sInstance.getString(REG_ID, "");
    }

    public static void setRegId(String regId) {
        sInstance.edit().putString(REG_ID, regId).commit();
    }

    /**
     * Clears only the main file, so server URLs and the developer flags in the second file are
     * kept.
     */
    public static void clearSharedPrefs(){
        sInstance.edit().clear().commit();
    }

    public static void putLoggedIn(boolean loggedIn) {
        sInstance.edit().putBoolean(LOGGED_IN, loggedIn).commit();
    }

    public static boolean isLoggedIn() {
        return sInstance.getBoolean(LOGGED_IN, false);
    }

    public static boolean isRecordingEnabled() {
        return sInstance.getBoolean(RECORDING_ENABLED, false);
    }

    public static void putRecordingEnabled(boolean recording) {
        sInstance.edit().putBoolean(RECORDING_ENABLED, recording).commit();
    }

    /**
     * Defaults to the second entry of SettingsActivity.BASE_URLs until setBaseUrl stores a value.
     */
    public static String getBaseUrl() {
        return dInstance.getString(BASE_URL, SettingsActivity.BASE_URLs[1]);
    }

    public static void setBaseUrl(String baseUrl) {
        dInstance.edit().putString(BASE_URL, baseUrl).commit();
    }

    /**
     * Defaults to the second entry of SettingsActivity.WEB_SOCKET_URLs until a value is stored.
     */
    public static String getWebSocketUrl() {
        return dInstance.getString(WEB_SOCKET_URL, SettingsActivity.WEB_SOCKET_URLs[1]);
    }

    public static void setWebSocketUrl(String webSocketUrl) {
        dInstance.edit().putString(WEB_SOCKET_URL, webSocketUrl).commit();
    }

    public static boolean isAllCountriesEnabled() {
        return dInstance.getBoolean(ALL_COUNTRIES_ENABLED, false);
    }

    public static void putAllCountriesEnabled(boolean allCountriesEnabled) {
        dInstance.edit().putBoolean(ALL_COUNTRIES_ENABLED, allCountriesEnabled).commit();
    }

    public static boolean isLoggingEnabled() {
        return dInstance.getBoolean(LOGGING, false);
    }

    public static void putLoggingEnabled(boolean logging) {
        dInstance.edit().putBoolean(LOGGING, logging).commit();
    }

    /**
     * Defaults to true, unlike the other flags, so it reads as alive until it is explicitly set to
     * false.
     */
    public static boolean isLoginActivityAlive() {
        return sInstance.getBoolean(IS_LOGIN_ACTIVITY_ALIVE, true);
    }

    public static void putLoginActivityAlive(boolean isLoginActivityAlive) {
        sInstance.edit().putBoolean(IS_LOGIN_ACTIVITY_ALIVE, isLoginActivityAlive).commit();
    }

}
