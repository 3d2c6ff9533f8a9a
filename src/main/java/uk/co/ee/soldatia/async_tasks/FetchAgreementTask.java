/*
 * Fetches the user agreement with a GET request and returns the raw body text instead of a parsed
 * result.
 */
package uk.co.ee.soldatia.async_tasks;

import android.util.Pair;

import org.json.JSONException;

import uk.co.ee.soldatia.helpers.network_utils.RequestManager;

public class FetchAgreementTask extends BaseJsonResultTask {

    public FetchAgreementTask(BaseTask.TaskCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    public BaseTask clone() {
        return new FetchAgreementTask(mCallbacks);
    }

    @Override
    protected Object doInBackground(String... params) {

        mRequestManager.setUrl(RequestManager.FETCH_USER_AGREEMENT);

        Pair<Integer, String> answer = mRequestManager.makeGetRequest();

        // createResult is bypassed, so the caller receives the body as a String, or null when no
        // answer came back, and createContent plays no part.
        return answer != null ? answer.second : null;
    }

    @Override
    protected Object createContent(Object jContent) throws JSONException {
        return null;
    }
}
