/*
 * Stores the logged-in user's token, id, names, token expiry, camera token and terms flag in a
 * private SharedPreferences file named after the app package. Each setter commits its value at
 * once and returns this, so calls can be chained, as LLFacebookLoginFragment does. Each getter
 * returns a fixed default when its key has never been written.
 */
package com.soldatia.companionappsdk;

import android.content.Context;
import android.content.SharedPreferences;

class HelperSharedPrefs {

	private SharedPreferences mSharedPrefs;
	private static final String TOKEN_KEY = "fb_token";
	private static final String USER_ID_KEY = "user_id";
	private static final String LAST_NAME = "last_name";
	private static final String FIRST_NAME = "first_name";
	private static final String TOKEN_EXPIRE_KEY = "token_expires";
    private static final String KEY_CAMERA_TOKEN = "camera_token";
	private static final String TERMS_SHOWN_AND_ACCEPTED = "terms_and_conditions";
	
	/**
	 * The file name is the package name, so every instance made from a context of the same package
	 * reads and writes the same values.
	 */
	public HelperSharedPrefs(Context context) {
		mSharedPrefs = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
	}
	
	public HelperSharedPrefs setFacebookToken(String token) {
		// commit() writes synchronously and blocks the calling thread until the write is done; its
		// boolean result is ignored here and in the other setters.
		mSharedPrefs.edit().putString(TOKEN_KEY, token).commit();
		return this;
	}
	
	public HelperSharedPrefs setUserId(String user) {
		mSharedPrefs.edit().putString(USER_ID_KEY, user).commit();
		return this;
	}
	
	public HelperSharedPrefs setFirstName(String firstName) {
		mSharedPrefs.edit().putString(FIRST_NAME, firstName).commit();
		return this;
	}
	
	public HelperSharedPrefs setLastName(String lastName) {
		mSharedPrefs.edit().putString(LAST_NAME, lastName).commit();
		return this;
	}
	
	public HelperSharedPrefs setExpireDate(long date) {
		mSharedPrefs.edit().putLong(TOKEN_EXPIRE_KEY, date).commit();
		return this;
	}
	
	public HelperSharedPrefs setCameraToken(String token) {
		mSharedPrefs.edit().putString(KEY_CAMERA_TOKEN, token).commit();
		return this;
	}
	
	public String getFacebookToken() {
		// Returns null when no token is stored, while the name and user id getters return ""
		// instead.
		return mSharedPrefs.getString(TOKEN_KEY, null);
	}
	
	public String getUserId() {
		return mSharedPrefs.getString(USER_ID_KEY, "");
	}
	
	public long getExpireDate() {
		// -1 means that no expiry has been stored.
		return mSharedPrefs.getLong(TOKEN_EXPIRE_KEY, -1);
	}
	
	public String getFirstName() {
		return mSharedPrefs.getString(FIRST_NAME, "");
	}
	
	public String getLastName() {
		return mSharedPrefs.getString(LAST_NAME, "");
	}
	
	public String getCameraToken() {
		return mSharedPrefs.getString(KEY_CAMERA_TOKEN, null);
	}

	public void setTermsAccepted(boolean isAccepted) {
		mSharedPrefs.edit().putBoolean(TERMS_SHOWN_AND_ACCEPTED, isAccepted).commit();
		
	}

	public boolean areTermsAccepted() {
		// Stays false until setTermsAccepted(true) has been called.
		return mSharedPrefs.getBoolean(TERMS_SHOWN_AND_ACCEPTED, false);
	}
	
	
}
