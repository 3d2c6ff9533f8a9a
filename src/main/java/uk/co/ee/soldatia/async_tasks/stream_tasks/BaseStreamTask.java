package uk.co.ee.soldatia.async_tasks.stream_tasks;

import android.util.Log;

import org.json.JSONObject;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.Logger;

/**
 * @see BaseTask See BaseTask to see method descriptions.
 * 
 */
public abstract class BaseStreamTask extends BaseJsonResultTask {

	private static final String TAG = BaseStreamTask.class.getSimpleName();

	/**
	 * These fields are protected so subclasses can add fields to the body and rebuild themselves
	 * in clone().
	 */
	protected String mDeviceAccessToken;
	protected String mEventIdentifier;

	/**
	 * Instantiates a new base stream task.
	 * 
	 * @param callbacks
	 *            the callbacks
	 * @param deviceAccessToken
	 *            the device access token
	 * @param eventIdentifier
	 *            the event identifier
	 */
	public BaseStreamTask(BaseTask.TaskCallbacks callbacks,
			String deviceAccessToken, String eventIdentifier) {
		super(callbacks);
		mDeviceAccessToken = deviceAccessToken;
		mEventIdentifier = eventIdentifier;
	}

	/**
	 * Creates the params.
	 * 
	 * @return the string
	 */
	protected String createParams() {
		String result = "";
		try {
			JSONObject jParams = new JSONObject();
			jParams.put("deviceAccessToken", mDeviceAccessToken);
			jParams.put("eventIdentifier", mEventIdentifier);
			result = jParams.toString();
		} catch (Exception e) {
			Logger.i(TAG, Log.getStackTraceString(e));
		}
		return result;
	}

}
