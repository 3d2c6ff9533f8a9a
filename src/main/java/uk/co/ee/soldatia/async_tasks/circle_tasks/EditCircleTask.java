/*
 * Updates a circle with a PUT to the circle endpoint. It uses EditCircleParams so that the body
 * can carry a new name and a default flag as well as the fields set by the base class.
 */
package uk.co.ee.soldatia.async_tasks.circle_tasks;

import android.util.Pair;

import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.models.CircleModel;
import uk.co.ee.soldatia.models.task_params.CircleParams;
import uk.co.ee.soldatia.models.task_params.EditCircleParams;

public class EditCircleTask extends BaseCircleTask {
	
	public static final int ID_OLD = 0;
	public static final int ID_NEW = 1;
	
	private int id;

	public EditCircleTask(TaskCallbacks callbacks,
			CircleModel circleToEdit) {
		// The base constructor has already built an EditCircleParams through createCircleParams,
		// so the casts that follow hold. The new name is set to the model's current name, which is
		// the same value as the circle name.
		super(callbacks, circleToEdit);
		((EditCircleParams)params).setNewDefault(circleToEdit.isDefault());
		((EditCircleParams)params).setNewName(circleToEdit.getName());
	}
	
	public EditCircleTask(TaskCallbacks callbacks,
			EditCircleParams params) {
		super(callbacks, params);
	}

	@Override
	protected Pair<Integer, String> makeRequest() {
		return mRequestManager.makePutRequest();
	}

	@Override
	protected CircleParams createCircleParams() {
		// This must return an EditCircleParams, because the casts in the first constructor and in
		// clone depend on it.
		return new EditCircleParams();
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public BaseTask clone() {
		// The cast holds for both constructors, because params is always an EditCircleParams in
		// this class.
		return new EditCircleTask(mCallbacks, (EditCircleParams)params);
	}
	

}
