package uk.co.ee.soldatia.async_tasks.event_tasks;

import android.util.Pair;

import org.json.JSONException;

import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.models.task_params.EventParams;

/**
 * @see BaseTask See BaseTask to see method descriptions.
 * 
 */
public class RemoveCirclesFromEventTask extends EditEventCirclesTask {

	/**
	 * Instantiates a new removes the circles from event task.
	 * 
	 * @param callbacks
	 *            the callbacks
	 * @param params
	 *            the params
	 */
	public RemoveCirclesFromEventTask(BaseTask.TaskCallbacks callbacks,
			EventParams params) {
		super(callbacks, params);
	}

	@Override
	protected Object doInBackground(String... params) {
		// The parameters are serialised with Gson and sent as the body of the DELETE request.
		mRequestManager.setParams(mGson.toJson(mParams));
		Pair<Integer, String> answer = mRequestManager.makeDeleteRequest();
		return createResult(answer);
	}

	@Override
	public BaseTask clone() {
		return new RemoveCirclesFromEventTask(mCallbacks, mParams);
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		// Only the outcome of the request matters, so the content is always null.
		return null;
	}

}
