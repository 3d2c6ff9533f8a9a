/*
 * Drives Facebook login and profile retrieval through the SDK's LoginManager and graph requests,
 * reporting outcomes to the FacebookCallbacks given to init. loginOrRestore checks the current
 * token's permissions and either fetches the profile directly or starts a login. A successful
 * login then fetches the profile too. mPendingAction is shared by the login callbacks, the graph
 * callbacks and the token tracker, so each step can tell whether a profile or friends request is
 * outstanding. The activity must forward onActivityResult so that login results reach this class.
 */
package uk.co.ee.soldatia.helpers.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.helpers.Logger;

/**
 * Wraps the Facebook login manager and graph requests; results are reported through FacebookCallbacks.
 */
public class FacebookManagerImpl implements FacebookManager,
		FacebookCallback<LoginResult>,
		GraphRequest.GraphJSONObjectCallback, GraphRequest.GraphJSONArrayCallback {

	private static final String TAG = "FacebookManagerImpl";
	private boolean mInitialized = false;
	private Activity mActivity;
	/**
	 * Records which asynchronous step is in progress; every login and graph completion path sets
	 * it back to DEFAULT.
	 */
	private PendingAction mPendingAction = PendingAction.DEFAULT;
	private CallbackManager mCallbackManager;
	/**
	 * Updated by the token tracker and read only for the debug log in loginOrRestore.
	 */
	private boolean mHasToken;

	private enum PendingAction {
		DEFAULT,
		REQUEST_ME,
		REQUEST_FRIENDS,
		LOGIN_WITH_FRIENDS_PERMISSIONS,
		LOGIN_WITH_PUBLISH_PERMISSIONS,
		LOGIN_WITH_BASIC_PERMISSIONS
	}

	private FacebookCallbacks mCallbacks;

	/**
	 * When the token becomes null while a profile or friends request is pending, that request is
	 * abandoned and onNoToken is reported; pending login states are left as they are.
	 */
	private AccessTokenTracker mAccessTokenTracker = new AccessTokenTracker() {
		@Override
		protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
			if (currentAccessToken == null) {
				mHasToken = false;
				if (mPendingAction == PendingAction.REQUEST_ME || mPendingAction == PendingAction.REQUEST_FRIENDS) {
					mPendingAction = PendingAction.DEFAULT;
					if(mCallbacks != null){
						mCallbacks.onNoToken();
					}
				}
			} else {
				mHasToken = true;
			}
		}
	};
	private LoginManager mLoginManager;

	FacebookManagerImpl() {

	}


	@Override
	public void init(Activity activity, FacebookCallbacks callbacks) {
		mCallbacks = callbacks;
		mActivity = activity;
		if (!mInitialized) {
			mLoginManager = LoginManager.getInstance();
			mCallbackManager = CallbackManager.Factory.create();

			mLoginManager.registerCallback(mCallbackManager, this);
			mInitialized = true;
		}
	}

	@Override
	public void loginOrRestore(final List<String> permissions){
		// Posts the check to the main looper with a 100 ms delay. If init has not run yet, the
		// call does nothing.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){

			@Override
			public void run() {
				Log.d("has_token", mHasToken ? "Yes" : "No");
				if (mInitialized) {
					AccessToken token = AccessToken.getCurrentAccessToken();
					if (token != null) {
						boolean allGranted = true;
						Set<String> granted = token.getPermissions();

						// Stops at the first permission the token lacks. For example, a token
						// holding only public_profile with a request for [public_profile,
						// user_friends] leads to login. An empty list leaves allGranted true, so
						// the profile is fetched with the existing token.
						for (String permission : permissions) {
							allGranted = granted.contains(permission);
							if (!allGranted) {
								break;
							}
						}

						if (allGranted) {
							requestMe();
						} else {
							login(permissions);
						}
					}
					else{
						login(permissions);
					}
				}
			}
		}, 100);
	}

	/**
	 * A list containing publish_actions starts a publish login with the whole list; any other list
	 * starts a read login, and the pending state records whether user_friends was asked for.
	 */
	private void login(List<String> permissions) {
		if (permissions.contains(PUBLISH_ACTIONS)) {
			mPendingAction = PendingAction.LOGIN_WITH_PUBLISH_PERMISSIONS;
			mLoginManager.logInWithPublishPermissions(mActivity, permissions);
		}
		else{
			if(permissions.contains(USER_FRIENDS)){
				mPendingAction = PendingAction.LOGIN_WITH_FRIENDS_PERMISSIONS;
			}
			else{
				mPendingAction = PendingAction.LOGIN_WITH_BASIC_PERMISSIONS;
			}
			mLoginManager.logInWithReadPermissions(mActivity, permissions);
		}
	}

	/**
	 * Marks the profile request as pending so that onCompleted(JSONObject) reports its result.
	 */
	private void requestMe() {
		mPendingAction = PendingAction.REQUEST_ME;
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		GraphRequest graphRequest = GraphRequest.newMeRequest(accessToken, this);
		graphRequest.executeAsync();
	}

	@Override
	public void logOut() {
		mLoginManager.logOut();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Hands the activity result to the callback manager, which drives onSuccess, onCancel or
		// onError.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	///////////////////////////// FRIENDS OBJECT /////////////////////////////

	@Override
	public void onCompleted(JSONArray jsonArray, GraphResponse response) {
		// Only clears the pending state; no friends result is reported through the callbacks.
		mPendingAction = PendingAction.DEFAULT;
	}

	///////////////////////////// ME OBJECT /////////////////////////////

	@Override
	public void onCompleted(JSONObject jsonObject, GraphResponse response) {
		// Only a profile request started by requestMe is reported. If it failed (no object) or a
		// field is missing, the login is reported as canceled; the state is reset below.
		if (mCallbacks != null && jsonObject != null && mPendingAction == PendingAction.REQUEST_ME) {
			try {
				String fbId = jsonObject.getString("id");
				String fName = jsonObject.getString("first_name");
				String lName = jsonObject.getString("last_name");
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				// The expiry is passed as epoch milliseconds.
				mCallbacks.onLoggedInOrRestored(accessToken.getToken(), fbId, fName, lName, accessToken.getExpires().getTime());

				// Refreshing token.
				AccessToken.refreshCurrentAccessTokenAsync();
			} catch (JSONException e) {
				mCallbacks.onLoginCanceled();
			}
		} else if (mCallbacks != null && mPendingAction == PendingAction.REQUEST_ME) {
			mCallbacks.onLoginCanceled();
		}
		mPendingAction = PendingAction.DEFAULT;
	}

	///////////////////////////// LOGIN CALLBACKS /////////////////////////////

	@Override
	public void onSuccess(LoginResult loginResult) {
		// Each of user_friends and publish_actions that was newly granted is reported separately,
		// so one login can trigger zero, one or two onLoginSuccess calls. The profile is then
		// fetched, leading to onLoggedInOrRestored.
		mPendingAction = PendingAction.DEFAULT;
		if (mCallbacks != null) {
			if(loginResult.getRecentlyGrantedPermissions().contains(USER_FRIENDS)) {
				mCallbacks.onLoginSuccess(USER_FRIENDS);
			}
			if(loginResult.getRecentlyGrantedPermissions().contains(PUBLISH_ACTIONS)){
				mCallbacks.onLoginSuccess(PUBLISH_ACTIONS);
			}
		}
		requestMe();
	}

	@Override
	public void onCancel() {
		mPendingAction = PendingAction.DEFAULT;
		if (mCallbacks != null) {
			mCallbacks.onLoginCanceled();
		}
	}

	@Override
	public void onError(FacebookException error) {
		// An error resets the state and is reported as a canceled login.
		mPendingAction = PendingAction.DEFAULT;
		if (mCallbacks != null) {
			mCallbacks.onLoginCanceled();
		}
	}

	@Override
	public boolean isPermissionGranted(String permission) {
		// Without a current token, every permission is reported as not granted.
		AccessToken currentToken = AccessToken.getCurrentAccessToken();
		if (currentToken != null) {
			return currentToken.getPermissions().contains(permission);
		}
		return false;
	}

	@Override
	public String requestFriendsAndWait() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// No callback is given because the response is read synchronously below.
		GraphRequest graphRequest = GraphRequest.newMyFriendsRequest(accessToken, null);
		GraphResponse response = graphRequest.executeAndWait();
		// Blocks the calling thread. On failure it returns the error body ("null" when the request
		// failed on the device and has none) instead of the friends JSON, so callers must tell the
		// two apart.
		return response.getError() != null ? String.valueOf(response.getError().getRequestResultBody()) : response.getJSONObject().toString();
	}

	/**
	 * Sets the default audience to ONLY_ME, then posts a fixed set of fields to the user's feed.
	 * The completion callback does nothing with the response.
	 */
	public void publishTest(){

		mLoginManager.setDefaultAudience(DefaultAudience.ONLY_ME);
		JSONObject params = new JSONObject();
		try {
			params.put("name", "test");
			params.put("caption", "test");
			params.put("description", "test");
			params.put("link", "https://www.google.com/");
		} catch (JSONException e) {
			Logger.i(TAG, Log.getStackTraceString(e));
		}

		GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "/me/feed", params,  new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse graphResponse) {
			}
		}).executeAsync();
	}

    /**
     * Requesting "me" information synchronously
     */
	@Override
	public String requestMeAndWait() {
		// REQUEST_ME is held only while the call blocks, so a token loss during the wait triggers
		// onNoToken.
		mPendingAction = PendingAction.REQUEST_ME;
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		GraphRequest graphRequest = GraphRequest.newMeRequest(accessToken, null);
		GraphResponse response = graphRequest.executeAndWait();
		mPendingAction = PendingAction.DEFAULT;
		return retrieveJSONObjectResponse(response);
	}

	/**
	 * Returns null when there is no response or the response carries no JSON object, as after a
	 * failed request.
	 */
	private String retrieveJSONObjectResponse(GraphResponse result) {
		String json = null;
		if (result != null) {
			JSONObject resultJSON = result.getJSONObject();
			if (resultJSON != null) {
				json = resultJSON.toString();
			}
		}
		return json;
	}
}
