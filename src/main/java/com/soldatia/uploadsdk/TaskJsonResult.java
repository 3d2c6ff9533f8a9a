/*
 * Adds JSON response handling to network tasks: createResult turns the (status, body) pair from
 * RequestManager into a ResultSuccess or a ResultError, and each subclass defines how the
 * "content" object becomes the success payload.
 */
package com.soldatia.uploadsdk;

import android.content.Context;
import android.util.Pair;

import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

abstract class TaskJsonResult extends TaskNetworkBase {

    private static final String TAG = TaskJsonResult.class.getSimpleName();

    public TaskJsonResult(Context context, TaskCallbacks callbacks, HttpClient httpClient) {
        super(context, callbacks, httpClient);
    }

    /**
     * Expects bodies shaped like {"error": true, "errorId": n} or {"error": false, "content":
     * {...}}. For example, status 400 with {"error":true,"errorId":5} gives a ResultError with
     * errorId 5 and resultCode 400, while a body that is not JSON or lacks a required key gives
     * errorId -1.
     */
    protected ResultBase createResult(Pair<Integer, String> answer) {
        ResultBase result = null;
        int resultCode = 0;
        // A null pair leaves resultCode at 0.
        if (answer == null) {
            result = new ResultError();
        } else {
            resultCode = answer.first;
            String resultBody = answer.second;
            // RequestManager's failure pair (0, "") skips parsing here and ends as a ResultError
            // with errorId 0 and resultCode 0.
            if (resultBody.length() > 0) {
                JSONObject jBody;
                try {
                    jBody = new JSONObject(resultBody);
                    boolean error = jBody.getBoolean("error");
                    if (error) {
                        result = new ResultError();
                        int errorId = jBody.getInt("errorId");
                        ((ResultError) result).setErrorId(errorId);
                    } else {
                        result = new ResultSuccess();
                        JSONObject jContent = jBody.getJSONObject("content");
                        Object content = createContent(jContent);
                        ((ResultSuccess) result).setContent(content);
                    }
                } catch (Exception e) {
                    Logger.i(TAG, e.toString());
                    result = new ResultError();
                    ((ResultError) result).setErrorId(-1);
                }
            }
        }
        // an empty response body yields no result yet
        if (result == null) {
            result = new ResultError();
        }
        result.setResultCode(resultCode);
        return result;
    }

    protected abstract Object createContent(JSONObject jContent) throws JSONException;
}
