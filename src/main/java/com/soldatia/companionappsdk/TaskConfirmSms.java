/*
 * Sends the phone number and SMS confirmation code, plus an access token, as JSON in a POST to the
 * confirm-sms endpoint. Success carries no content: SoldatiaLogin only needs a ResultSuccess to
 * call onSmsConfirmed. A wrong or expired code comes back as a ResultError id.
 */
package com.soldatia.companionappsdk;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

class TaskConfirmSms extends TaskJsonResult {
    private ParamsSmsConfirm params;

    public static final String TAG = TaskConfirmSms.class.getSimpleName();

    public TaskConfirmSms(TaskCallbacks callbacks, ParamsSmsConfirm params) {
        super(callbacks);
        this.params = params;
    }

    @Override
    protected Object doInBackground(String... params) {
        mRequest.setUrl("https://preprod.companion-service.example/api/v1/user/confirm-sms");
        mRequest.setParams(createJson());
        Pair<Integer, String> answer = mRequest.makePostRequest();
        return createResult(answer);
    }

    private String createJson() {
        JSONObject object = new JSONObject();
        try
        {
            // SoldatiaLogin passes a null access token, and JSONObject.put with a null value drops
            // the key, so then only phoneNumber and confirmationCode are sent.
            object.put("accessToken", params.getAccessToken());
            object.put("phoneNumber", params.getPhoneNumber());
            object.put("confirmationCode", params.getConfirmationCode());
        }
        catch (Exception e)
        {
            Logger.i(TAG, e.toString());
        }
        return object.toString();
    }

    @Override
    protected Object createContent(Object jContent) throws JSONException {
        return null;
    }

}
