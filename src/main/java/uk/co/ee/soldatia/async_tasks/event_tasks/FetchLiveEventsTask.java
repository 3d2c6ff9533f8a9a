/*
 * Fetches the list of events that are live now. The GET URL is fixed in the constructor,
 * doInBackground sends it and hands the status code and body to createResult, and createContent
 * turns a JSON array into events of the NOW type. Any other content yields an empty list.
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

/**
 * @see BaseTask See BaseTask to see method descriptions.
 * 
 */
public class FetchLiveEventsTask extends BaseJsonResultTask {

	/**
	 * Instantiates a new fetch live events task.
	 * 
	 * @param callbacks
	 *            the callbacks
	 */
	public FetchLiveEventsTask(BaseTask.TaskCallbacks callbacks) {
		super(callbacks);
		// The URL never varies, so it is set once here and not in doInBackground.
		mRequestManager.setUrl(RequestManager.FETCH_EVENTS);
	}

	@Override
	protected Object doInBackground(String... params) {
		Pair<Integer, String> answer = mRequestManager.makeGetRequest();
		// The strings passed to execute are ignored.
		return createResult(answer);
	}

	@Override
	public BaseTask clone() {
		return new FetchLiveEventsTask(mCallbacks);
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		List<EventModel> events = null;
		if (jContent instanceof JSONArray) {
			// Each parsed event is given the NOW type.
			events = ParseUtils.parseEventsOfType((JSONArray) jContent, EventModel.NOW);
		} else {
			// A non-array body gives an empty list rather than null.
			events = new ArrayList<EventModel>();
		}
		return events;
	}

}
