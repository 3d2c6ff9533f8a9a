/*
 * Removes contacts from one circle by sending DeleteContactsParams, serialized with Gson, as the
 * body of a DELETE to circle/{id}/contacts. createContent returns null, so no content is taken
 * from the reply.
 */
package uk.co.ee.soldatia.async_tasks.circle_tasks;

import android.util.Pair;

import org.json.JSONException;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.task_params.DeleteContactsParams;

public class DeleteContactsTask extends BaseJsonResultTask {

	private DeleteContactsParams params;
	private int circleId;
	
	public DeleteContactsTask(TaskCallbacks callbacks,
			DeleteContactsParams params, int circleId) {
		super(callbacks);
		this.params = params;
		this.circleId = circleId;
	}

	@Override
	protected Object doInBackground(String... args) {
		// Example: circleId 7 gives CIRCLE + "/7/contacts".
		mRequestManager.setUrl(RequestManager.CIRCLE + "/" + circleId + "/contacts");
		mRequestManager.setParams(mGson.toJson(params));
		Pair<Integer, String> answer = mRequestManager.makeDeleteRequest();
		return createResult(answer);
	}

	@Override
	public BaseTask clone() {
		// The copy keeps the same params object and circle id.
		return new DeleteContactsTask(mCallbacks, params, circleId);
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		return null;
	}

}
