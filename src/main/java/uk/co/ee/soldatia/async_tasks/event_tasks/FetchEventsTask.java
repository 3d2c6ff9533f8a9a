/*
 * Loads the event list with a GET to the FETCH_EVENTS URL set in the constructor and parses the
 * reply into a list of EventModel through ParseUtils.
 */
package uk.co.ee.soldatia.async_tasks.event_tasks;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.ParseUtils;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.EventModel;

public class FetchEventsTask extends BaseJsonResultTask {

    public FetchEventsTask(TaskCallbacks callbacks) {
        super(callbacks);
        mRequestManager.setUrl(RequestManager.FETCH_EVENTS);
    }

    @Override
    public BaseTask clone() {
        return new FetchEventsTask(mCallbacks);
    }

    @Override
    protected Object doInBackground(String... params) {
        Pair<Integer, String> answer = mRequestManager.makeGetRequest();
        return createResult(answer);
    }

    @Override
    protected Object createContent(Object jContent) throws JSONException {
        List<EventModel> events;
        // A reply that is not a JSON array, such as an object, gives an empty list rather than
        // null, so the result can be iterated without a null check.
        if (jContent instanceof JSONArray) {
            events = ParseUtils.parseEventsArrays((JSONArray) jContent);
        } else {
            events = new ArrayList<EventModel>();
        }
        return events;
    }

}
