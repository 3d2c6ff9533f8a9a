/*
 * Background task that posts {"eventIdentifier": id} to the event's use-replay endpoint and hands
 * the parsed result to onPostExecute. A success carries no content, because createContent returns
 * null.
 */
package com.soldatia.uploadsdk;

import android.content.Context;
import android.util.Pair;

import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskSetUseReplay extends TaskJsonResult {

    public static final String TAG = TaskSetUseReplay.class.getSimpleName();

    private String mEventIdentifier;

    public TaskSetUseReplay(Context context, TaskCallbacks callbacks, HttpClient httpClient, String eventIdentifier) {
        super(context, callbacks, httpClient);
        mEventIdentifier = eventIdentifier;
        // For the identifier "abc", the URL is EVENT + "/abc/use-replay"; the identifier is
        // inserted as-is, without escaping.
        mRequestManager.setUrl(RequestManager.EVENT + "/" + eventIdentifier + "/use-replay");
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("eventIdentifier", mEventIdentifier);
            mRequestManager.setParams(obj.toString());
        } catch (Exception e) {
            // If building the JSON fails, the params stay unset and makePostRequest returns (0,
            // ""), so the task still completes, with a ResultError.
            Logger.i(TAG, e.toString());
        }
        Pair<Integer, String> answer = mRequestManager.makePostRequest();
        return createResult(answer);
    }

    @Override
    protected Object createContent(JSONObject jContent) throws JSONException {
        return null;
    }
}
