/*
 * Registers this device with the service by POSTing its name, its unique identifier and a fixed
 * platform value as JSON, then hands the parsed result to the callbacks. SoldatiaLogin runs it
 * when the fetched device list has no match, and reads the returned deviceLoginToken string from
 * the ResultSuccess.
 */
package com.soldatia.companionappsdk;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskAddDevice extends TaskJsonResult {
    private ModelDevice mAddingDevice;

    private static final String TAG = TaskAddDevice.class.getSimpleName();
    public TaskAddDevice(TaskCallbacks callbacks, ModelDevice deviceToAdd)
    {
        super(callbacks);
        mAddingDevice = deviceToAdd;
    }

    @Override
    protected Object doInBackground(String... params) {
        mRequest.setUrl("https://preprod.companion-service.example/api/v1/device");
        mRequest.setParams(createParams());
        Pair<Integer, String> answer = mRequest.makePostRequest();
        return createResult(answer);
    }

    /**
     * Any exception while building the JSON is only logged, and the request then carries an empty
     * string as its body.
     */
    private String createParams() {
        String result = "";
        try
        {
            JSONObject jResult = new JSONObject();
            jResult.put("deviceName", mAddingDevice.getName());
            jResult.put("platform", "cam");
            jResult.put("deviceUniqueIdentifier", mAddingDevice.getDeviceUniqueId());
            result = jResult.toString();
        }
        catch (Exception e)
        {
            Logger.i(TAG, e.toString());
        }
        return result;
    }

    @Override
    protected Object createContent(Object jContent) throws JSONException {
        return ((JSONObject)jContent).getString("deviceLoginToken");
    }

}
