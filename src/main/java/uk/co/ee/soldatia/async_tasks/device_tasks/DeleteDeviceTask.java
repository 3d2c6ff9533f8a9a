/*
 * Removes a device from the server. doInBackground builds a body naming the device's unique
 * identifier under devicesToRemove, points the request manager at the device URL and sends a
 * DELETE, then passes the answer to createResult. The parsed reply is dropped, because
 * createContent returns null.
 */
package uk.co.ee.soldatia.async_tasks.device_tasks;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.DeviceModel;

public class DeleteDeviceTask extends BaseJsonResultTask {

    private static final String TAG = DeleteDeviceTask.class.getSimpleName();
    private DeviceModel mDeviceToRemove;

    public DeleteDeviceTask(TaskCallbacks callbacks, DeviceModel deviceToRemove) {
        super(callbacks);
        mDeviceToRemove = deviceToRemove;
    }

    @Override
    protected Object createContent(Object jContent) throws JSONException {

        return null;
    }

    @Override
    public BaseTask clone() {
        return new DeleteDeviceTask(mCallbacks, mDeviceToRemove);
    }

    /**
     * A failure while building the JSON, such as a null mDeviceToRemove, is logged, and the body
     * is left as an empty string.
     */
    private String createParams() {
        String result = "";
        try {
            result = new JSONObject().put("devicesToRemove",
                    mDeviceToRemove.getDeviceUniqueId()).toString();

        } catch (Exception e) {
            Logger.i(TAG, Log.getStackTraceString(e));
        }
        return result;
    }

    @Override
    protected Object doInBackground(String... params) {
        // Params and URL are both set here rather than in the constructor, and must be in place
        // before makeDeleteRequest runs.
        mRequestManager.setParams(createParams());
        mRequestManager.setUrl(RequestManager.DEVICE);
        return createResult(mRequestManager.makeDeleteRequest());
    }
}
