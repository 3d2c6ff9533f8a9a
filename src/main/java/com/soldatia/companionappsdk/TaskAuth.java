/*
 * Logs in or creates an account by POSTing the Facebook access token, social network user id,
 * application id and network type as JSON to the user endpoint. The answer goes through
 * createResult, and its content is reduced to the mustConfirmAccount flag that SoldatiaLogin
 * passes to onSoldatiaLoggedIn.
 */
package com.soldatia.companionappsdk;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

class TaskAuth extends TaskJsonResult {
    private ParamsAuth data;

    public static final String TAG = TaskAuth.class.getSimpleName();

    public TaskAuth(TaskCallbacks callbacks, ParamsAuth data) {
        super(callbacks);
        this.data = data;
    }

    @Override
    protected Object doInBackground(String... params) {
        mRequest.setUrl("https://preprod.companion-service.example/api/v1/user");
        mRequest.setParams(createJson());
        Pair<Integer, String> answer = mRequest.makePostRequest();
        return createResult(answer);
    }

    private String createJson() {
        JSONObject result = new JSONObject();
        try
        {
            result.put("accessToken", data.getAccessToken());
            result.put("socialNetworkUserId", data.getSocialNetworkUserId());
            result.put("applicationId", data.getApplicationId());
            result.put("socialNetworkType", data.getSocialNetworkType());
        }
        catch (Exception e)
        {
            Logger.i(TAG, e.toString());
        }
        return result.toString();
    }

    /**
     * A missing mustConfirmAccount key yields false, so no confirmation is needed. A non-boolean
     * value throws, and createResult turns that into error id -1.
     */
    @Override
    protected Object createContent(Object jContent) throws JSONException {
        Boolean result = false;
        JSONObject jObject = (JSONObject)jContent;
        if (jObject.has("mustConfirmAccount"))
            result = jObject.getBoolean("mustConfirmAccount");
        return result;
    }

}
