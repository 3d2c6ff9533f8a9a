// Stand-in for the Facebook SDK 4 (sign-in service): a login completes at once for the one local account, sets
// the current AccessToken (a token made on the device with the permissions asked for) and tells the callback.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {

    private static final String LOCAL_USER_ID = "100000000000001";
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;
    private DefaultAudience mDefaultAudience = DefaultAudience.FRIENDS;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public LoginManager setDefaultAudience(DefaultAudience defaultAudience) {
        mDefaultAudience = defaultAudience;
        return this;
    }

    /**
     * The new token keeps what the local account had granted before; only the permissions it did not yet
     * hold are reported as newly granted.
     */
    private void logIn(Collection<String> permissions) {
        final Set<String> asked = new HashSet<String>(permissions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Set<String> granted = new HashSet<String>(asked);
                Set<String> recentlyGranted = new HashSet<String>(asked);
                AccessToken oldToken = AccessToken.getCurrentAccessToken();
                if (oldToken != null) {
                    granted.addAll(oldToken.getPermissions());
                    recentlyGranted.removeAll(oldToken.getPermissions());
                }
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), LOCAL_USER_ID, granted,
                        new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
                AccessToken.setCurrentAccessToken(token);
                if (mCallback != null) {
                    mCallback.onSuccess(new LoginResult(recentlyGranted));
                }
            }
        });
    }
}
