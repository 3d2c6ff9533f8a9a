/*
 * Holds the shared flow for tasks that send circle params as JSON to the circle endpoint.
 * Subclasses choose the HTTP method through makeRequest and the params type through
 * createCircleParams. The base class serializes params with the inherited Gson instance and passes
 * the status/body pair to createResult.
 */
package uk.co.ee.soldatia.async_tasks.circle_tasks;

import android.util.Pair;

import org.json.JSONException;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.CircleModel;
import uk.co.ee.soldatia.models.data.CurrentUserModel;
import uk.co.ee.soldatia.models.task_params.CircleParams;

public abstract class BaseCircleTask extends BaseJsonResultTask {

	protected CircleParams params;
	
	public BaseCircleTask(TaskCallbacks callbacks,
			CircleParams params) {
		super(callbacks);
		this.params = params;
	}
	
	/**
	 * Calls the overridable createCircleParams before subclass fields are initialized, so
	 * overrides must not depend on subclass state. The access token is read from the current user
	 * when the task is built, not when the request runs.
	 */
	public BaseCircleTask(TaskCallbacks callbacks, CircleModel circle){
		super(callbacks);
		String token = CurrentUserModel.getInstance().getApiAccessToken();
		params = createCircleParams();
		params.setAccessToken(token);
		params.setCircleName(circle.getName());
	}

	@Override
	protected Object doInBackground(String... params) {
		mRequestManager.setUrl(RequestManager.CIRCLE);
		// this.params is required here because the varargs argument named params shadows the
		// field.
		mRequestManager.setParams(mGson.toJson(this.params));
		Pair<Integer, String> answer = makeRequest();
		return createResult(answer);
	}
	
	protected abstract Pair<Integer, String> makeRequest();
	
	protected abstract CircleParams createCircleParams();
		
	@Override
	protected Object createContent(Object jContent) throws JSONException {
		// Returns a non-null placeholder; nothing is read from the reply.
		return new Object();
	}

}
