/*
 * Records acceptance of the terms by sending {"tacConfirmed":true} as a PUT to the user endpoint,
 * the same URL that AuthenticationTask POSTs to. createContent hands the parsed reply back as a
 * string. No state is held besides the callbacks, so clone builds a plain new task.
 */
package uk.co.ee.soldatia.async_tasks.auth_tasks;

import android.util.Log;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;

public class TermsAndConditionsTask extends BaseJsonResultTask {

    private static final String TAG = AuthenticationTask.class.getSimpleName();

    public TermsAndConditionsTask(TaskCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected Object doInBackground(String... params) {
        mRequestManager.setUrl(RequestManager.USER);
        mRequestManager.setParams(createJson());
        Pair<Integer, String> answer = mRequestManager.makePutRequest();

        return createResult(answer);
    }

    @Override
    protected Object createContent(Object jContent) throws JSONException {
        // Callers get the reply as text re-serialized from the parsed JSON, not as a JSON object.
        return jContent.toString();
    }

    private String createJson() {
        JSONObject result = new JSONObject();
        try {
            // The value is fixed at true, so this task can only set acceptance.
            result.put("tacConfirmed", true);
        } catch (Exception e) {
            Logger.i(TAG, Log.getStackTraceString(e));
        }

        return result.toString();
    }

    @Override
    public BaseTask clone() {
        return new TermsAndConditionsTask(mCallbacks);
    }
}
