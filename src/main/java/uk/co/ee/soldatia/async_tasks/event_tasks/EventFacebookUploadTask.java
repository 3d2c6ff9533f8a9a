/*
 * Triggers the Facebook upload of an event with a GET to EVENT/<identifier>/facebookUpload. No
 * content is kept from the reply, because createContent returns null.
 */
package uk.co.ee.soldatia.async_tasks.event_tasks;

import android.util.Pair;

import org.json.JSONException;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;

public class EventFacebookUploadTask extends BaseJsonResultTask {

    private String mEventIdentifier;

    public EventFacebookUploadTask(TaskCallbacks callbacks,
            String eventIdentifier) {
        super(callbacks);
        mEventIdentifier = eventIdentifier;
    }

    @Override
    protected Object doInBackground(String... params) {
        // The URL is built when the task runs, from the identifier given to the constructor. By
        // Java string concatenation, a null identifier becomes the text null in the path.
        mRequestManager.setUrl(RequestManager.EVENT + "/" + mEventIdentifier
                + "/facebookUpload");

        Pair<Integer, String> answer = mRequestManager.makeGetRequest();
        return createResult(answer);
    }

    @Override
    protected Object createContent(Object jContent) throws JSONException {
        return null;
    }

    @Override
    public BaseTask clone() {
        return new EventFacebookUploadTask(mCallbacks, mEventIdentifier);
    }

}
