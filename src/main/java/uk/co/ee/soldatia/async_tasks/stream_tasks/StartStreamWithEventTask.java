/*
 * Starts a stream at the same START_STREAM URL as StartStreamTask. The request body is whatever
 * Gson makes of a StartStreamParams object, not a hand-built JSON object. The response is parsed
 * in the same way, into a StartStreamResult holding the stream link, event identifier and HLS
 * link.
 */
package uk.co.ee.soldatia.async_tasks.stream_tasks;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.task_params.StartStreamParams;
import uk.co.ee.soldatia.models.task_results.StartStreamResult;

/**
 * @see BaseTask See BaseTask to see method descriptions.
 * 
 */
public class StartStreamWithEventTask extends BaseJsonResultTask {

	/**
	 * This object is serialised as the whole request body.
	 */
	private StartStreamParams mParams;

	/**
	 * Instantiates a new start stream with event task.
	 * 
	 * @param callbacks
	 *            the callbacks
	 * @param params
	 *            the params
	 */
	public StartStreamWithEventTask(TaskCallbacks callbacks,
			StartStreamParams params) {
		super(callbacks);
		mParams = params;
		mRequestManager.setUrl(RequestManager.START_STREAM);
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		StartStreamResult result = new StartStreamResult();
		// A missing streamLink, eventIdentifier or webLink field makes getString throw
		// JSONException.
		JSONObject jResult = (JSONObject) jContent;
		result.setStreamLink(jResult.getString("streamLink"));
		result.setEventIdentifier(jResult.getString("eventIdentifier"));
		result.setHlsLink(jResult.getString("webLink"));
		return result;
	}

	@Override
	public BaseTask clone() {
		// The clone gets the same params object, not a copy of it.
		return new StartStreamWithEventTask(mCallbacks, mParams);
	}

	@Override
	protected Object doInBackground(String... params) {
		// The params are serialised only when the task runs, so changes made to mParams before
		// then are sent.
		mRequestManager.setParams(mGson.toJson(mParams));

		return createResult(mRequestManager.makePostRequest());
	}

}
