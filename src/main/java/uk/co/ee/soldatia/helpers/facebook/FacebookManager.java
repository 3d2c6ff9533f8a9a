/*
 * Declares the contract for Facebook login, profile and friends lookups, with results for
 * asynchronous steps delivered through the nested callbacks interface. init must be called with an
 * activity and callbacks before login, and one shared implementation instance is handed out by
 * Singleton.
 */
package uk.co.ee.soldatia.helpers.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public interface FacebookManager {

	String PUBLISH_ACTIONS = "publish_actions";
	String PUBLIC_PROFILE = "public_profile";
	String USER_FRIENDS = "user_friends";

	void init(Activity activity, FacebookManager.FacebookCallbacks callbacks);

	void loginOrRestore(List<String> permissions);

	void logOut();

	void onActivityResult(int requestCode, int resultCode, Intent data);

	String requestMeAndWait();

	boolean isPermissionGranted(String permission);

	String requestFriendsAndWait();

	public interface FacebookCallbacks {

		void onLoggedInOrRestored(String token, String id, String firstName, String lastName, long expiredTime);

		void onLoginCanceled();

		void onNoToken();

		void onLoginSuccess(String permission);
	}

	class Singleton {

		private static FacebookManager sInstance;

		/**
		 * Creates the implementation lazily on first call and returns that same instance on every
		 * later call.
		 */
		public static FacebookManager getInstance() {
			if (sInstance == null) {
				sInstance = new FacebookManagerImpl();
			}
			return sInstance;
		}
	}
}
