/*
 * Deletes an event by sending the EventParams as a Gson JSON body in a DELETE to the event URL set
 * by BaseEventTask. No content is kept from the reply, because createContent returns null.
 */
package uk.co.ee.soldatia.async_tasks.event_tasks;

import android.util.Pair;

import org.json.JSONException;

import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.models.task_params.EventParams;

public class DeleteEventTask extends BaseEventTask {

	public DeleteEventTask(TaskCallbacks callbacks, EventParams params) {
		super(callbacks, params);
	}

	@Override
	public BaseTask clone() {
		return new DeleteEventTask(mCallbacks, mParams);
	}

	@Override
	protected Object doInBackground(String... params) {
		mRequestManager.setParams(mGson.toJson(mParams));
		Pair<Integer, String> answer = mRequestManager.makeDeleteRequest();
		return createResult(answer);
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		return null;
	}

}
