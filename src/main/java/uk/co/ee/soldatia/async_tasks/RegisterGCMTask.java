/*
 * Registers the device with Google Cloud Messaging in the background. It returns a ResultSuccess
 * holding the registration id, or a ResultError when registration fails. The result is built
 * directly, without a server answer or createResult, so createContent plays no part.
 */
package uk.co.ee.soldatia.async_tasks;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONException;

import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.models.task_results.ResultBase;
import uk.co.ee.soldatia.models.task_results.ResultError;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;

public class RegisterGCMTask extends BaseJsonResultTask {

    private static final String TAG = RegisterGCMTask.class.getSimpleName();

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private Context mContext;

    public RegisterGCMTask(TaskCallbacks callbacks, Context context) {

        super(callbacks);
        mContext = context;

    }

    @Override
    protected Object doInBackground(String... params) {

        ResultBase result;

        try {

            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
            // register blocks while it contacts the service, which is why it runs in
            // doInBackground.
            String regId = gcm.register(SENDER_ID);
            Logger.d("regid", regId);

            ResultSuccess success = new ResultSuccess();
            success.setContent(regId);
            result = success;

        } catch (IOException e) {

            Logger.i(TAG, Log.getStackTraceString(e));
            // The error result carries no error id; an IOException is logged at info level and a
            // SecurityException at error level.
            result = new ResultError();

        } catch (SecurityException e) {
            Logger.e(TAG, Log.getStackTraceString(e));
            result = new ResultError();
        }

        return result;
    }

    @Override
    protected Object createContent(Object jContent) throws JSONException {
        return null;
    }

    @Override
    public BaseTask clone() {
        return new RegisterGCMTask(mCallbacks, mContext);
    }
}
