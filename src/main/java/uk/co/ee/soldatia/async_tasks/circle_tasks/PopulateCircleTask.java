/*
 * Adds contacts to a circle by POSTing PopulateCircleParams, serialized with Gson, to
 * circle/{id}/contacts. DeleteContactsTask sends its DELETE to the same path. createContent
 * returns null, so no content is read from the reply.
 */
package uk.co.ee.soldatia.async_tasks.circle_tasks;

import android.util.Pair;

import org.json.JSONException;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.task_params.PopulateCircleParams;

public class PopulateCircleTask extends BaseJsonResultTask {

	private PopulateCircleParams params;
	private String circleId;

	public PopulateCircleTask(TaskCallbacks callbacks,
			PopulateCircleParams params, String circleId) {
		super(callbacks);
		this.params = params;
		this.circleId = circleId;
	}

	@Override
	protected Object doInBackground(String... args) {
		mRequestManager.setUrl(formUrl());
		mRequestManager.setParams(mGson.toJson(params));
		Pair<Integer, String> answer = mRequestManager.makePostRequest();
		return createResult(answer);
	}
	
	private String formUrl(){
		// Example: circleId "12" gives CIRCLE + "/12/contacts". A null id becomes "/null/contacts"
		// through string concatenation.
		return RequestManager.CIRCLE + "/" + circleId + "/contacts";
	}

	@Override
	public BaseTask clone() {
		// The copy keeps the same params object and circle id.
		return new PopulateCircleTask(mCallbacks, params, circleId);
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		return null;
	}

}
