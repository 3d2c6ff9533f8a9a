/*
 * Adds circles to an event by POSTing the whole EventParams, turned into JSON by Gson, to the
 * circle URL that EditEventCirclesTask sets in its constructor. The reply's content is dropped,
 * because createContent returns null.
 */
package uk.co.ee.soldatia.async_tasks.event_tasks;

import android.util.Pair;

import org.json.JSONException;

import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.models.task_params.EventParams;

public class AddCirclesToEventTask extends EditEventCirclesTask {

	public AddCirclesToEventTask(TaskCallbacks callbacks, EventParams params) {
		super(callbacks, params);
	}

	@Override
	protected Object doInBackground(String... params) {
		mRequestManager.setParams(mGson.toJson(mParams));
		Pair<Integer, String> answer = mRequestManager.makePostRequest();
		return createResult(answer);
	}

	@Override
	public BaseTask clone() {
		return new AddCirclesToEventTask(mCallbacks, mParams);
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		return null;
	}

}
