/*
 * Reports one event to the server. The constructor fixes the URL as EVENT/<id>/report.
 * doInBackground builds a JSON body holding the event identifier, sends it as a POST and passes
 * the answer to createResult. createContent parses nothing from the response.
 */
package uk.co.ee.soldatia.async_tasks.event_tasks;

import android.util.Log;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;

/**
 * @see BaseTask See BaseTask to see method descriptions.
 * 
 */
public class ReportEventTask extends BaseJsonResultTask {

	private static final String TAG = ReportEventTask.class.getSimpleName();

	private String mEventIdentifier;

	/**
	 * Instantiates a new report event task.
	 * 
	 * @param callbacks
	 *            the callbacks
	 * @param eventIdentifier
	 *            the event identifier
	 */
	public ReportEventTask(BaseTask.TaskCallbacks callbacks,
			String eventIdentifier) {
		super(callbacks);
		mEventIdentifier = eventIdentifier;
		// The identifier is both part of the path and sent again in the body.
		mRequestManager.setUrl(RequestManager.EVENT + "/" + eventIdentifier
				+ "/report");
	}

	@Override
	protected Object doInBackground(String... params) {
		// The body is built here, in doInBackground, not in the constructor.
		mRequestManager.setParams(createParams());
		Pair<Integer, String> answer = mRequestManager.makePostRequest();
		return createResult(answer);
	}

	private String createParams() {
		String result = "";
		try {
			JSONObject jResult = new JSONObject();
			jResult.put("eventIdentifier", mEventIdentifier);
			result = jResult.toString();
		} catch (Exception e) {
			Logger.i(TAG, Log.getStackTraceString(e));
		}
		return result;
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		// The response content is not parsed.
		return null;
	}

	@Override
	public BaseTask clone() {
		return new ReportEventTask(mCallbacks, mEventIdentifier);
	}

}
