/*
 * Fetches one page of notifications, using the locale, offset and limit from the params given at
 * construction, and parses the returned array through ParseUtils.
 */
package uk.co.ee.soldatia.async_tasks;

import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.ee.soldatia.helpers.ParseUtils;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.task_params.FetchNotificationsParams;

public class FetchNotificationsTask extends BaseJsonResultTask {

    private FetchNotificationsParams mParams;

    public FetchNotificationsTask(BaseTask.TaskCallbacks callbacks, FetchNotificationsParams params) {
        super(callbacks);
        mParams = params;
    }

    @Override
    protected Object doInBackground(String... params) {
        // The query string is built by plain concatenation of the three param values.
        mRequestManager.setUrl(RequestManager.NOTIFICATIONS + "?locale=" + mParams.getLocale() + "&offset=" + mParams.getOffset() + "&limit=" + mParams.getLimit());

        Pair<Integer, String> answer = mRequestManager.makeGetRequest();

        return createResult(answer);
    }

    @Override
    protected Object createContent(Object jContent) throws JSONException {
        Object content;
        // Content that is not an array yields an empty list rather than an error.
        if (jContent instanceof JSONArray) {
            content = ParseUtils.parseNotifications((JSONArray)jContent);
        } else {
            content = new ArrayList<Object>();
        }
        return content;
    }

    @Override
    public BaseTask clone() {
        // The clone shares the same params object, so it requests the same page.
        return new FetchNotificationsTask(mCallbacks, mParams);
    }

}
