// Stand-in for the Facebook SDK 4 (sign-in service): graph requests answered on the device for the one local
// account. /me gives its id and names, its friends list is empty, and a post is accepted and goes nowhere.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private static final String ME = "me";
    private static final String MY_FRIENDS = "me/friends";
    private static final String LOCAL_FIRST_NAME = "Local";
    private static final String LOCAL_LAST_NAME = "User";
    private static String sLocalLastName = LOCAL_LAST_NAME;

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final Callback mCallback;

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, ME, callback == null ? null : new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, MY_FRIENDS, callback == null ? null : new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject body = response.getJSONObject();
                callback.onCompleted(body == null ? null : body.optJSONArray("data"), response);
            }
        });
    }

    /**
     * The local account's last name; with null its profile has none, and /me leaves the field out.
     */
    public static void setLocalLastName(String lastName) {
        sLocalLastName = lastName;
    }

    /**
     * The post is accepted and goes nowhere.
     */
    public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject,
            Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public GraphResponse executeAndWait() {
        try {
            if (mAccessToken == null) {
                JSONObject error = new JSONObject();
                error.put("message", "An access token is required to request this resource.");
                error.put("type", "OAuthException");
                error.put("code", 190);
                return new GraphResponse(null, new FacebookRequestError(new JSONObject().put("error", error)));
            }
            JSONObject body = new JSONObject();
            // Any other path, such as a post, gets an empty body, unlike the SDK, which sends the
            // request to the Graph API.
            if (ME.equals(mGraphPath)) {
                body.put("id", mAccessToken.getUserId());
                // The names are fixed here, while the SDK fetches them from the account's profile.
                body.put("first_name", LOCAL_FIRST_NAME);
                body.put("last_name", sLocalLastName);
                body.put("name", sLocalLastName == null ? LOCAL_FIRST_NAME : LOCAL_FIRST_NAME + " " + sLocalLastName);
            } else if (MY_FRIENDS.equals(mGraphPath)) {
                body.put("data", new JSONArray());
            }
            return new GraphResponse(body, null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers at once; the callback runs on the main looper.
     */
    public void executeAsync() {
        final GraphResponse response = executeAndWait();
        if (mCallback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onCompleted(response);
                }
            });
        }
    }
}
