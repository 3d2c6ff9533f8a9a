/*
 * Updates an event by sending the EventParams as Gson JSON in a PUT to the event URL set by
 * BaseEventTask. The reply's content is dropped, because createContent returns null.
 */
package uk.co.ee.soldatia.async_tasks.event_tasks;

import android.util.Pair;

import org.json.JSONException;

import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.models.task_params.EventParams;

public class EditEventTask extends BaseEventTask {

	public EditEventTask(TaskCallbacks callbacks, EventParams params) {
		super(callbacks, params);
	}

	@Override
	protected Object doInBackground(String... params) {
    	mRequestManager.setParams(mGson.toJson(mParams));    	
        Pair<Integer, String> answer = mRequestManager.makePutRequest();
        return createResult(answer);
	}

	@Override
	public BaseTask clone() {
		return new EditEventTask(mCallbacks, mParams);
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		return null;
	}

}
