/*
 * Sends a phone number and its SMS confirmation code as a JSON POST to the confirm-SMS endpoint
 * and passes the status/body pair to the inherited createResult. createContent returns null, so
 * this task takes no parsed payload from the reply.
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
import uk.co.ee.soldatia.models.task_params.ConfirmSmsParams;

public class ConfirmSmsTask extends BaseJsonResultTask {

    private static final String TAG = ConfirmSmsTask.class.getSimpleName();

    /**
     * Stays null when the one-argument constructor is used. In that case the getter calls in
     * createJson throw, and the catch there only logs the exception.
     */
    private ConfirmSmsParams mParams;

    public ConfirmSmsTask(TaskCallbacks callbacks){
        super(callbacks);
    }

    public ConfirmSmsTask(TaskCallbacks callbacks, ConfirmSmsParams params) {
        super(callbacks);
        mParams = params;
    }

    @Override
    protected Object doInBackground(String... strings) {
        mRequestManager.setUrl(RequestManager.CONFIRM_SMS);
        mRequestManager.setParams(createJson());
        Pair<Integer, String> answer = mRequestManager.makePostRequest();

        return createResult(answer);
    }

    private String createJson() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("phoneNumber", mParams.getPhoneNumber());
            jObject.put("confirmationCode", mParams.getConfirmationCode());
        } catch (Exception e) {
            Logger.i(TAG, Log.getStackTraceString(e));
        }
        return jObject.toString();
    }

    @Override
    protected Object createContent(Object jContent) throws JSONException {
        // Nothing is parsed out of the reply body.
        return null;
    }

    @Override
    public BaseTask clone() {
        // The copy shares the callbacks and the same params object.
        return new ConfirmSmsTask(mCallbacks, mParams);
    }
}
