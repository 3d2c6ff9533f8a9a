/*
 * Fetches the events of the user whose identifier is passed in. The GET URL is USER/<identifier>,
 * fixed in the constructor. doInBackground sends it and passes the answer to createResult, and
 * createContent parses the JSON array of events.
 */
package uk.co.ee.soldatia.async_tasks.event_tasks;

import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.ParseUtils;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;

/**
 * @see BaseTask See BaseTask to see method descriptions.
 * 
 */
public class FetchOtherTimeline extends BaseJsonResultTask {

	private String mUserIdentifier;

	/**
	 * Instantiates a new fetch other timeline.
	 * 
	 * @param callbacks
	 *            the callbacks
	 * @param userIdentifier
	 *            the user identifier
	 */
	public FetchOtherTimeline(BaseTask.TaskCallbacks callbacks,
			String userIdentifier) {
		super(callbacks);
		mUserIdentifier = userIdentifier;
		// The URL is fixed here, so a clone with the same identifier asks for the same user.
		mRequestManager.setUrl(RequestManager.USER + "/" + mUserIdentifier);
	}

	@Override
	public BaseTask clone() {
		return new FetchOtherTimeline(mCallbacks, mUserIdentifier);
	}

	@Override
	protected Object doInBackground(String... params) {
		Pair<Integer, String> answer = mRequestManager.makeGetRequest();
		return createResult(answer);
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		// The content must be a JSON array; any other type fails the cast.
		JSONArray array = (JSONArray) jContent;
		// The array is written back to text and parsed through the string overload.
		return ParseUtils.parseEvents(array.toString());
	}

}
