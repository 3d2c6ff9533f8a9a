/*
 * Deletes a circle by sending its params to the circle endpoint as a DELETE request. The base
 * class builds the URL and body, and this class only chooses the method and the params type.
 */
package uk.co.ee.soldatia.async_tasks.circle_tasks;

import android.util.Pair;

import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.models.CircleModel;
import uk.co.ee.soldatia.models.task_params.CircleParams;

public class DeleteCircleTask extends BaseCircleTask {

	public DeleteCircleTask(TaskCallbacks callbacks, CircleModel circleToDelete) {
		super(callbacks, circleToDelete);
	}
	
	public DeleteCircleTask(TaskCallbacks callbacks, CircleParams params) {
		super(callbacks, params);
	}

	@Override
	protected Pair<Integer, String> makeRequest() {
		return mRequestManager.makeDeleteRequest();
	}

	@Override
	protected CircleParams createCircleParams() {
		// Called from the base constructor when the task is built from a CircleModel; the body
		// then carries the access token and the circle name.
		return new CircleParams();
	}

	@Override
	public BaseTask clone() {
		// The copy reuses the same params object.
		return new DeleteCircleTask(mCallbacks, params);
	}

}
