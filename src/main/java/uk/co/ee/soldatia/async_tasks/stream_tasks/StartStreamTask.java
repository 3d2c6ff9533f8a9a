/*
 * Starts a stream for an event using the device token and network type. The constructor fixes the
 * START_STREAM URL. doInBackground posts a JSON body made by the overriding createParams and
 * passes the answer to createResult. createContent reads the stream links from the JSON object the
 * server returns.
 */
package uk.co.ee.soldatia.async_tasks.stream_tasks;

import android.util.Log;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.task_results.StartStreamResult;

/**
 * @see BaseTask See BaseTask to see method descriptions.
 * 
 */
public class StartStreamTask extends BaseStreamTask {

	/**
	 * This tag shadows the base class tag, so log lines from this class carry this class name.
	 */
	public static final String TAG = StartStreamTask.class.getSimpleName();

	/**
	 * Sent as the "network" field of the request body.
	 */
	private String mNetworkType;

	/**
	 * Instantiates a new start stream task.
	 * 
	 * @param callbacks
	 *            the callbacks
	 * @param deviceAccessToken
	 *            the device access token
	 * @param eventIdentifier
	 *            the event identifier
	 * @param networkType
	 *            the network type
	 */
	public StartStreamTask(TaskCallbacks callbacks, String deviceAccessToken,
			String eventIdentifier, String networkType) {
		super(callbacks, deviceAccessToken, eventIdentifier);
		mNetworkType = networkType;
		mRequestManager.setUrl(RequestManager.START_STREAM);
	}

	@Override
	public BaseTask clone() {
		return new StartStreamTask(mCallbacks, mDeviceAccessToken,
				mEventIdentifier, mNetworkType);
	}

	@Override
	protected Object doInBackground(String... params) {
		mRequestManager.setParams(createParams());
		Pair<Integer, String> answer = mRequestManager.makePostRequest();
		return createResult(answer);
	}

	@Override
	protected String createParams() {
		String result = "";
		try {
			JSONObject jParams = new JSONObject();
			jParams.put("deviceAccessToken", mDeviceAccessToken);
			jParams.put("eventIdentifier", mEventIdentifier);
			jParams.put("network", mNetworkType);
			result = jParams.toString();
		} catch (Exception e) {
			Logger.i(TAG, Log.getStackTraceString(e));
		}
		return result;
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		StartStreamResult result = new StartStreamResult();
		// The content must be a JSON object; any other type fails the cast.
		JSONObject jResult = (JSONObject) jContent;
		// getString throws JSONException if streamLink, eventIdentifier or webLink is missing.
		result.setStreamLink(jResult.getString("streamLink"));
		result.setEventIdentifier(jResult.getString("eventIdentifier"));
		// The server's webLink field is stored as the HLS link.
		result.setHlsLink(jResult.getString("webLink"));
		return result;
	}

}
