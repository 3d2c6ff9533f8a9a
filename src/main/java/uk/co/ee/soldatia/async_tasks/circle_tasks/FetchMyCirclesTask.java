/*
 * Fetches the current user's circles with a GET to the circles endpoint, sending no body.
 * ParseUtils.parseCircles converts the JSON array reply.
 */
package uk.co.ee.soldatia.async_tasks.circle_tasks;

import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.ParseUtils;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;

public class FetchMyCirclesTask extends BaseJsonResultTask {

	public FetchMyCirclesTask(TaskCallbacks callbacks) {
		super(callbacks);
	}

	@Override
	protected Object doInBackground(String... params) {
		mRequestManager.setUrl(RequestManager.FETCH_CIRCLES);

		Pair<Integer, String> answer = mRequestManager.makeGetRequest();
		return createResult(answer);
	}

	@Override
	public BaseTask clone() {
		return new FetchMyCirclesTask(mCallbacks);
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		// The cast expects an array; any other reply shape throws ClassCastException here.
		return ParseUtils.parseCircles((JSONArray)jContent);
	}

}
