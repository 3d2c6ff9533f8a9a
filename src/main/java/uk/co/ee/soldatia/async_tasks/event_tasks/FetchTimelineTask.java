package uk.co.ee.soldatia.async_tasks.event_tasks;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.FileUtils;
import uk.co.ee.soldatia.helpers.ParseUtils;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.EventModel;
import uk.co.ee.soldatia.models.task_results.FetchTimelineResult;

/**
 * @see BaseTask See BaseTask to see method descriptions.
 * 
 */
public class FetchTimelineTask extends BaseJsonResultTask {

	private int mOffset;
	private int mLimit;
	private String mUserIdentifier;

	/**
	 * Instantiates a new fetch timeline task.
	 * 
	 * @param callbacks
	 *            the callbacks
	 * @param offset
	 *            the offset
	 * @param limit
	 *            the limit
	 */
	public FetchTimelineTask(BaseTask.TaskCallbacks callbacks, int offset,
			int limit) {
		super(callbacks);
		mOffset = offset;
		mLimit = limit;
	}

	/**
	 * Instantiates a new fetch timeline task.
	 * 
	 * @param callbacks
	 *            the callbacks
	 * @param offset
	 *            the offset
	 * @param limit
	 *            the limit
	 * @param userIdentifier
	 *            the user identifier
	 */
	public FetchTimelineTask(BaseTask.TaskCallbacks callbacks, int offset,
			int limit, String userIdentifier) {
		// The identifier is set after the shared constructor runs. A null identifier makes
		// formUrl() fall back to the caller's own timeline.
		this(callbacks, offset, limit);
		mUserIdentifier = userIdentifier;
	}

	/**
	 * Gets the offset.
	 * 
	 * @return the offset
	 */
	public int getOffset() {
		return mOffset;
	}

	@Override
	protected Object doInBackground(String... params) {
		mRequestManager.setUrl(formUrl());
		Pair<Integer, String> answer = mRequestManager.makeGetRequest();
		return createResult(answer);
	}

	private String formUrl() {
		// Example: offset 20, limit 10 gives "/20/10". This is appended to either the own-timeline
		// or the user path.
		String offsetLimitPart = "/" + mOffset + "/" + mLimit;
		String result;
		if (mUserIdentifier == null) {
			result = RequestManager.FETCH_MY_TIMELINE + offsetLimitPart;
		} else {
			result = RequestManager.USER + "/" + mUserIdentifier
					+ offsetLimitPart;
		}
		return result;
	}

	@Override
	public BaseTask clone() {
		return new FetchTimelineTask(mCallbacks, mOffset, mLimit,
				mUserIdentifier);
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		List<EventModel> events;
		// Both totals stay 0 unless the response is an object carrying them. A bare array or other
		// content reports no totals.
		int watchesAmount = 0;
		int eventsAmount = 0;
		if (jContent instanceof JSONArray) {
			events = ParseUtils.parseEvents((JSONArray) jContent);
		} else if (jContent instanceof JSONObject) {
			JSONObject jEventsViewsAmount = (JSONObject) jContent;
			// getJSONArray and getInt throw JSONException if "events", "watches_amount" or
			// "events_amount" is missing, so all three keys are required in the object form.
			JSONArray jEvents = jEventsViewsAmount.getJSONArray("events");
			watchesAmount = jEventsViewsAmount.getInt("watches_amount");
			eventsAmount = jEventsViewsAmount.getInt("events_amount");
			events = ParseUtils.parseEvents(jEvents);
		} else {
			events = new ArrayList<EventModel>();
		}
		// This is counted before filtering, so it can exceed the size of the returned list.
		// Example: 10 events fetched with 4 kept gives a list of 4 and an events-fetched value of
		// 10.
		int eventsFetched = events.size();
		List<EventModel> filtered = filterTimeline(events);
		FetchTimelineResult result = new FetchTimelineResult(filtered,
				eventsAmount, watchesAmount);
		result.setEventsFetched(eventsFetched);
		return result;
	}

	// Keeps events of status 3, and events of status 2 that have a local video.
	private List<EventModel> filterTimeline(List<EventModel> events) {
		List<EventModel> filtered = new ArrayList<EventModel>();
		for (EventModel event : events) {
			int status = event.getStatus();
			// The local file lookup runs for every event, including status 3 events that are kept
			// regardless.
			boolean hasLocalVideo = (FileUtils.findLLVideoOnLocal(event
					.getIdentifier()) != null);
			if (status != EventModel.PAST
					&& (status != EventModel.FUTURE_LOCAL || !hasLocalVideo)) {
				continue;
			}
			filtered.add(event);
		}
		return filtered;
	}

}
