/*
 * Fetches one page of events of a chosen status: now, past or future. doInBackground builds the
 * URL from the status, offset and limit, sends a GET and passes the answer to createResult, and
 * createContent turns a JSON array into events.
 */
package uk.co.ee.soldatia.async_tasks.event_tasks;

import android.util.Pair;

import java.util.ArrayList;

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
public class FetchMoreEventsTask extends BaseJsonResultTask {

	private int mOffset;
	private int mLimit;
	private int mStatus;

	/**
	 * Instantiates a new fetch more events task.
	 * 
	 * @param callbacks
	 *            the callbacks
	 * @param status
	 *            the status
	 * @param limit
	 *            the limit
	 * @param offset
	 *            the offset
	 */
	public FetchMoreEventsTask(BaseTask.TaskCallbacks callbacks, int status,
			int limit, int offset) {
		super(callbacks);
		mLimit = limit;
		mOffset = offset;
		mStatus = status;
	}

	@Override
	protected Object doInBackground(String... params) {
		// With status PAST, offset 20 and limit 10, the URL is FETCH_EVENTS +
		// "/past?offset=20&limit=10".
		mRequestManager.setUrl(RequestManager.FETCH_EVENTS + "/"
				+ determineStatus() + "?" + "offset=" + mOffset + "&" + "limit="
				+ mLimit);

		Pair<Integer, String> answer = mRequestManager.makeGetRequest();
		return createResult(answer);
	}

	/**
	 * Maps the status constant to its path segment; any other value gives an empty segment.
	 */
	private String determineStatus() {
		String result = "";
		switch (mStatus) {
		case EventModel.NOW:
			result = "now";
			break;
		case EventModel.PAST:
			result = "past";
			break;
		case EventModel.FUTURE:
			result = "future";
		default:
			break;
		}
		return result;
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		// A string body gives an empty list; any other content is cast to a JSON array.
		return ((jContent instanceof String) ? new ArrayList<EventModel>()
				: ParseUtils.parseEvents((JSONArray) jContent));
	}

	@Override
	public BaseTask clone() {
		// The new task keeps the same status, limit and offset, so it asks for the same page.
		return new FetchMoreEventsTask(this.mCallbacks, this.mStatus,
				this.mLimit, this.mOffset);
	}

}
