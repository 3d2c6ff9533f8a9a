/*
 * Asks the service to send a confirmation SMS by POSTing the phone number, with an access token
 * when one is given, to the request-sms endpoint. A success carries no content, and SoldatiaLogin
 * answers it with onSmsRequested. A bad or already used number arrives as a ResultError id that
 * SoldatiaLogin maps to one of its ERROR_ constants.
 */
package com.soldatia.companionappsdk;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

class TaskRequestSms extends TaskJsonResult
{
    public static final String TAG = TaskRequestSms.class.getSimpleName();
    private ParamsSmsRequest parameters;

    public TaskRequestSms(TaskCallbacks callbacks, ParamsSmsRequest params) {
        super(callbacks);
        parameters = params;
    }

    @Override
    protected Object doInBackground(String... params) {
        mRequest.setUrl("https://preprod.companion-service.example/api/v1/user/request-sms");
        mRequest.setParams(createJson());
        Pair<Integer, String> answer = mRequest.makePostRequest();
        return createResult(answer);
    }


    /**
     * With a null access token, as SoldatiaLogin passes, the key is dropped and only phoneNumber is
     * sent.
     */
    private String createJson() {
        JSONObject object = new JSONObject();
        try
        {
            object.put("accessToken", parameters.getAccessToken());
            object.put("phoneNumber", parameters.getPhoneNumber());
        }
        catch (Exception e)
        {
            Logger.i(TAG, e.toString());
        }
        return object.toString();
    }

    @Override
    protected Object createContent(Object jContent) throws JSONException {
        // The content is ignored, and null is stored in the ResultSuccess.
        return null;
    }

}
