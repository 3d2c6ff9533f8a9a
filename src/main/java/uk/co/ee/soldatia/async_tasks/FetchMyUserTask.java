/*
 * Fetches the current user with a GET on the user endpoint; the success content is whatever
 * ParseUtils.parseUserData builds from the JSON object in "content".
 */
package uk.co.ee.soldatia.async_tasks;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.helpers.ParseUtils;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;

public class FetchMyUserTask extends BaseJsonResultTask {

    public FetchMyUserTask(BaseTask.TaskCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected Object doInBackground(String... params) {

        mRequestManager.setUrl(RequestManager.USER);

        Pair<Integer, String> answer = mRequestManager.makeGetRequest();

        return createResult(answer);
    }

    @Override
    public BaseTask clone() {
        return new FetchMyUserTask(mCallbacks);
    }

    @Override
    protected Object createContent(Object jContent) throws JSONException {
        // Content that is not a JSON object makes the cast throw, which createResult reports as
        // wrong data.
        return ParseUtils.parseUserData((JSONObject)jContent);
    }
}
