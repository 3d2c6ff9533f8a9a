/*
 * Creates an event by POSTing the EventParams as Gson JSON and building an EventModel from the
 * reply. When local recording is requested, the base event URL is replaced by one carrying a
 * localRecording query flag. The reply is read either as a nested event object or as a short form
 * that holds only the identifier and the stream link.
 */
package uk.co.ee.soldatia.async_tasks.event_tasks;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.ParseUtils;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.EventModel;
import uk.co.ee.soldatia.models.task_params.EventParams;

public class AddEventTask extends BaseEventTask {

	private boolean mLocalRecording;

	public AddEventTask(TaskCallbacks callbacks, EventParams params, boolean localRecording) {
		super(callbacks, params);
		mLocalRecording = localRecording;
	}

	@Override
	public BaseTask clone() {
		return new AddEventTask(mCallbacks, mParams, mLocalRecording);
	}

	@Override
	protected Object doInBackground(String... params) {
		// This replaces the URL set by the BaseEventTask constructor, so it has to happen before
		// the request is made.
		if (mLocalRecording) {
			mRequestManager.setUrl(RequestManager.EVENT + "?localRecording=true");
		}
		mRequestManager.setParams(mGson.toJson(mParams));
		Pair<Integer, String> answer = mRequestManager.makePostRequest();
		return createResult(answer);
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		JSONObject jEventContent = (JSONObject) jContent;
		EventModel event;
		if (jEventContent.has("event")) {
			JSONObject jObject = jEventContent.getJSONObject("event");
			event = ParseUtils.parseOneEvent(jObject.toString());
		} else {
			event = new EventModel();
			event.setIdentifier(jEventContent.getString("event_identifier"));
			event.setStreamingLink(jEventContent.getString("streamLink"));
			event.setName(mParams.getName());
		}

		return event;
	}


}
