package uk.co.ee.soldatia.async_tasks.stream_tasks;

import android.util.Pair;

import org.json.JSONException;

import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;

/**
 * @see BaseTask See BaseTask to see method descriptions.
 * 
 */
public class StopStreamTask extends BaseStreamTask {

	/**
	 * Instantiates a new stop stream task.
	 * 
	 * @param callbacks
	 *            the callbacks
	 * @param deviceAccessToken
	 *            the device access token
	 * @param eventIdentifier
	 *            the event identifier
	 */
	public StopStreamTask(TaskCallbacks callbacks, String deviceAccessToken,
			String eventIdentifier) {
		super(callbacks, deviceAccessToken, eventIdentifier);
		// This uses the inherited createParams(), so the body holds only the device token and
		// event identifier.
		mRequestManager.setUrl(RequestManager.STOP_STREAM);
	}

	@Override
	public BaseTask clone() {
		return new StopStreamTask(mCallbacks, mDeviceAccessToken,
				mEventIdentifier);
	}

	@Override
	protected Object doInBackground(String... params) {
		mRequestManager.setParams(createParams());
		Pair<Integer, String> answer = mRequestManager.makePostRequest();
		return createResult(answer);
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		// No response content is read, so callers always get null.
		return null;
	}

}
