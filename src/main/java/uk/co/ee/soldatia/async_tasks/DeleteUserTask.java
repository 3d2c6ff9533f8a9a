/*
 * Sends a DELETE request to the user endpoint and returns the ResultSuccess or ResultError built
 * by createResult.
 */
package uk.co.ee.soldatia.async_tasks;

import android.util.Pair;

import org.json.JSONException;

import uk.co.ee.soldatia.helpers.network_utils.RequestManager;

public class DeleteUserTask extends BaseJsonResultTask {

    public DeleteUserTask(BaseTask.TaskCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    public BaseTask clone() {
        return new DeleteUserTask(mCallbacks);
    }

    @Override
    protected Object doInBackground(String... params) {

        mRequestManager.setUrl(RequestManager.USER);

        Pair<Integer, String> answer = mRequestManager.makeDeleteRequest();

        return createResult(answer);
    }

    @Override
    protected Object createContent(Object jContent) throws JSONException {
        // A success therefore carries null content, so callers can only tell success from error.
        return null;
    }
}
