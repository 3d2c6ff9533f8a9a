/*
 * Asks the server to use the replay for one event. The constructor fixes the URL as
 * EVENT/<id>/use-replay. doInBackground puts the event identifier in a JSON body and posts it, and
 * createResult handles the answer. No content is parsed from the response.
 */
package uk.co.ee.soldatia.async_tasks.stream_tasks;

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
public class SetUseReplayTask extends BaseJsonResultTask {

	private static final String TAG = SetUseReplayTask.class.getSimpleName();

	private String mEventIdentifier;

	/**
	 * Instantiates a new sets the use replay task.
	 * 
	 * @param callbacks
	 *            the callbacks
	 * @param eventIdentifier
	 *            the event identifier
	 */
	public SetUseReplayTask(BaseTask.TaskCallbacks callbacks,
			String eventIdentifier) {
		super(callbacks);
		mEventIdentifier = eventIdentifier;
		mRequestManager.setUrl(RequestManager.EVENT + "/" + mEventIdentifier+"/use-replay");
	}

	@Override
	public BaseTask clone() {
		return new SetUseReplayTask(mCallbacks, mEventIdentifier);
	}

	@Override
	protected Object doInBackground(String... params) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("eventIdentifier", mEventIdentifier);
			// If building the JSON throws, setParams is skipped but the POST below still goes out.
			mRequestManager.setParams(obj.toString());
		} catch (Exception e) {
			Logger.i(TAG, Log.getStackTraceString(e));
		}
		// The request is sent whether or not the body was set.
		Pair<Integer, String> answer = mRequestManager.makePostRequest();
		return createResult(answer);
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		// The response content is not parsed.
		return null;
	}
}
