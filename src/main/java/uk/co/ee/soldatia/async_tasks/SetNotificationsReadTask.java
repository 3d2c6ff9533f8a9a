/*
 * Posts the given notification ids to the endpoint that marks them read. The ids are serialized by
 * Gson as a JSON array. The task returns the result from createResult, with null content on
 * success.
 */
package uk.co.ee.soldatia.async_tasks;

import android.util.Pair;

import java.util.List;

import org.json.JSONException;

import uk.co.ee.soldatia.helpers.network_utils.RequestManager;

public class SetNotificationsReadTask extends BaseJsonResultTask {

    private List<Integer> mNotificationsIds;

    public SetNotificationsReadTask(BaseTask.TaskCallbacks callbacks, List<Integer> notificationsIds) {
        super(callbacks);
        mNotificationsIds = notificationsIds;
    }

    @Override
    protected Object doInBackground(String... params) {
        mRequestManager.setUrl(RequestManager.NOTIFICATIONS_SET_READ);
        // With ids 3 and 7, the request body is [3,7].
        mRequestManager.setParams(mGson.toJson(mNotificationsIds));

        Pair<Integer, String> answer = mRequestManager.makePostRequest();

        return createResult(answer);
    }

    @Override
    protected Object createContent(Object jContent) throws JSONException {
        return null;
    }

    @Override
    public BaseTask clone() {
        return new SetNotificationsReadTask(mCallbacks, mNotificationsIds);
    }
}
