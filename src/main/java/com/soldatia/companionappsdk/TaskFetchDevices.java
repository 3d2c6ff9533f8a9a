/*
 * GETs the user's device list and turns each array element into a ModelDevice with a name, login
 * token and device identifier. SoldatiaLogin searches that list for this device and either keeps
 * its token or adds the device.
 */
package com.soldatia.companionappsdk;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TaskFetchDevices extends TaskJsonResult
{

    public TaskFetchDevices(TaskCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected Object doInBackground(String... params) {
        mRequest.setUrl("https://preprod.companion-service.example/api/v1/devices");
        Pair<Integer, String> answer = mRequest.makeGetRequest();
        return createResult(answer);
    }

    @Override
    protected Object createContent(Object jContent) throws JSONException {
        // The content must be a JSON array, and every element must have all three keys; otherwise
        // the exception becomes error id -1 in createResult. An empty array gives an empty list.
        JSONArray jDevices = (JSONArray)jContent;
        List<ModelDevice> result = new ArrayList<ModelDevice>();
        for (int i = 0; i < jDevices.length(); i++) {
            JSONObject jDevice = jDevices.getJSONObject(i);
            ModelDevice device = new ModelDevice();
            device.setName(jDevice.getString("name"));
            device.setDeviceToken(jDevice.getString("login_token"));
            device.setDeviceUniqueId(jDevice.getString("device_identifier"));
            result.add(device);
        }
        return result;
    }
}
