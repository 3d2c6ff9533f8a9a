/*
 * Loads one event with a GET to EVENT/<identifier> and turns the reply into an EventModel through
 * ParseUtils, accepting either a single object or an array.
 */
package uk.co.ee.soldatia.async_tasks.event_tasks;

import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.ParseUtils;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.EventModel;

public class FetchEventInfoTask extends BaseJsonResultTask {

	private String mEventIdentifier;

	public FetchEventInfoTask(TaskCallbacks callbacks, String eventIdentifier) {
		super(callbacks);
		mEventIdentifier = eventIdentifier;		
	}

	@Override
	protected Object doInBackground(String... params) {
		mRequestManager.setUrl(RequestManager.EVENT + "/" + mEventIdentifier);
		Pair<Integer, String> answer = mRequestManager.makeGetRequest();
		return createResult(answer);
	}

	@Override
	public BaseTask clone() {
		return new FetchEventInfoTask(mCallbacks, mEventIdentifier);
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		EventModel model;
		// For an array only the first element is parsed: a reply of two event objects yields a
		// model of the first one, and an empty array yields a blank EventModel instead of an
		// error. Anything that is not an array is cast to JSONObject.
		if (jContent instanceof JSONArray) {
			JSONArray array = (JSONArray) jContent;
			if (array.length() > 0) {
				JSONObject jEvent = array.getJSONObject(0);
				model = ParseUtils.parseOneEvent(jEvent);
			} else {
				model = new EventModel();
			}
		} else {
			model = ParseUtils.parseOneEvent((JSONObject) jContent);
		}
		return model;
	}

}
