/*
 * Asks the server to send an SMS to a phone number by POSTing {"phoneNumber": ...} to the
 * request-SMS endpoint. The status/body pair goes to the inherited createResult, and createContent
 * takes nothing from the reply.
 */
package uk.co.ee.soldatia.async_tasks.auth_tasks;

import android.util.Log;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;

public class RequestSmsTask extends BaseJsonResultTask {


    private static final String TAG = RequestSmsTask.class.getSimpleName();

    private String mPhoneNumber;

    public RequestSmsTask(TaskCallbacks callbacks, String phoneNumber) {
        super(callbacks);
        mPhoneNumber = phoneNumber;
    }

    @Override
    protected Object doInBackground(String... strings) {
        mRequestManager.setUrl(RequestManager.REQUEST_SMS);
        mRequestManager.setParams(createJson());
        Pair<Integer, String> answer = mRequestManager.makePostRequest();

        return createResult(answer);
    }

    private String createJson() {
        JSONObject jObject = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null number sends "{}".
            jObject.put("phoneNumber", mPhoneNumber);
        } catch (Exception e) {
            // The exception is only logged, and the body is still sent.
            Logger.i(TAG, Log.getStackTraceString(e));
        }
        return jObject.toString();
    }

    @Override
    protected Object createContent(Object jContent) throws JSONException {
        // No content is extracted from the reply.
        return null;
    }

    @Override
    public BaseTask clone() {
        // The copy targets the same phone number with the same callbacks.
        return new RequestSmsTask(mCallbacks, mPhoneNumber);
    }
}
