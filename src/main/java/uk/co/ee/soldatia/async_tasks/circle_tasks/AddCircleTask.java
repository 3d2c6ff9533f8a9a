/*
 * Creates a circle: BaseCircleTask sets the URL and the body, and this subclass chooses POST as
 * the method and a plain CircleParams as the params type.
 */
package uk.co.ee.soldatia.async_tasks.circle_tasks;

import android.util.Pair;

import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.models.CircleModel;
import uk.co.ee.soldatia.models.task_params.CircleParams;

public class AddCircleTask extends BaseCircleTask {

	public AddCircleTask(TaskCallbacks callbacks, CircleModel model) {
		super(callbacks, model);
	}

	public AddCircleTask(TaskCallbacks callbacks, CircleParams params) {
		super(callbacks, params);
	}

	@Override
	protected Pair<Integer, String> makeRequest() {
		return mRequestManager.makePostRequest();
	}

	@Override
	protected CircleParams createCircleParams() {
		// Called from the base constructor that takes a CircleModel, before this class's
		// constructor body runs.
		return new CircleParams();
	}
	
	

	@Override
	public BaseTask clone() {
		// Reuses the already built params, so the copy sends the same body.
		return new AddCircleTask(mCallbacks, params);
	}

}
