/*
 * Sends one device's details to the device endpoint. The constructor points the request manager at
 * RequestManager.DEVICE. doInBackground then serialises the device to JSON, lets the subclass pick
 * the HTTP method through makeRequest, and passes the answer to createResult, whose parsed JSON
 * reaches createContent.
 */
package uk.co.ee.soldatia.async_tasks.device_tasks;

import android.util.Log;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.DeviceModel;

public abstract class BaseDeviceTask extends BaseJsonResultTask {

	private static final String TAG = BaseDeviceTask.class.getSimpleName();
	protected DeviceModel mAddingDevice;

	public BaseDeviceTask(TaskCallbacks callbacks, DeviceModel addingDevice) {
		super(callbacks);
		mAddingDevice = addingDevice;
		mRequestManager.setUrl(RequestManager.DEVICE);
	}

	@Override
	protected Object doInBackground(String... params) {
		mRequestManager.setParams(createParams());
		Pair<Integer, String> answer = makeRequest();
		return createResult(answer);

	}

	/**
	 * If building the JSON throws, for example on a null mAddingDevice, the error is logged and an
	 * empty string is sent as the body.
	 */
	private String createParams() {
		String result = "";
		try {
			JSONObject jParams = new JSONObject();
			jParams.put("deviceName", mAddingDevice.getName());
			jParams.put("deviceUniqueIdentifier", mAddingDevice.getDeviceUniqueId());
			jParams.put("platform", "android");
			jParams.put("client_version", mAddingDevice.getDeviceAppVersion());
			jParams.put("pushId", mAddingDevice.getRegId());
			result = jParams.toString();
		} catch (Exception e) {
			Logger.i(TAG, Log.getStackTraceString(e));
		}

		return result;
	}

	/**
	 * Returns the deviceLoginToken string only when the content is a JSON object holding that key;
	 * an array, or an object without the key, gives null.
	 */
	@Override
	protected Object createContent(Object jContent) throws JSONException {
		String deviceToken = null;
		if (jContent instanceof JSONObject) {
			JSONObject jDevice = (JSONObject) jContent;
			if (jDevice.has("deviceLoginToken")) {
				deviceToken = jDevice.getString("deviceLoginToken");
			}
		}
		return deviceToken;
	}

	protected abstract Pair<Integer, String> makeRequest();

}
