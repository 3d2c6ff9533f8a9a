/*
 * Signs the user in by POSTing social-network credentials as JSON to the user endpoint, then reads
 * the JSON reply into a list of steps still pending. doInBackground builds the body from mParams
 * and passes the status/body pair to the inherited createResult. createContent returns a list that
 * holds "mustConfirmAccount" when the server demands account confirmation and "tac_confirmed" when
 * the terms are not yet accepted. An empty list means neither step is pending.
 */
package uk.co.ee.soldatia.async_tasks.auth_tasks;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.task_params.AuthParams;

public class AuthenticationTask extends BaseJsonResultTask {

	private static final String TAG = AuthenticationTask.class.getSimpleName();
	
	private AuthParams mParams;

	public AuthenticationTask(TaskCallbacks callbacks, AuthParams params) {
		super(callbacks);
		mParams = params;
	}

	@Override
	protected Object doInBackground(String... params) {
		mRequestManager.setUrl(RequestManager.USER);
		mRequestManager.setParams(createJson());
		Pair<Integer, String> answer = mRequestManager.makePostRequest();

		return createResult(answer);
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		// Capacity 2 matches the at most two flags added below. Example:
		// {"mustConfirmAccount":true,"user":{"tac_confirmed":false}} yields
		// ["mustConfirmAccount","tac_confirmed"].
		ArrayList<String> result = new ArrayList<>(2);
		JSONObject jObject = (JSONObject) jContent;
		// A missing key or a false value adds nothing.
		if (jObject.has("mustConfirmAccount")) {
			boolean mustConfirmAccount = jObject
					.getBoolean("mustConfirmAccount");
			if (mustConfirmAccount) {
				result.add("mustConfirmAccount");
			}
		}
		if (jObject.has("user")) {
			JSONObject jUser = jObject.getJSONObject("user");
			if (jUser.has("tac_confirmed")) {
				boolean termsConfirmed = jUser.getBoolean("tac_confirmed");
				// This flag is added when the value is false, the inverse of the account check
				// above.
				if (!termsConfirmed) {
					result.add("tac_confirmed");
				}
			}
		}
		return result;
	}
	
	private String createJson(){
		JSONObject result = new JSONObject();
		try{
			result.put("accessToken", mParams.getSocNetwAccessToken());
			result.put("socialNetworkUserId", mParams.getSocialNetworkUserId());
			result.put("applicationId", mParams.getApplicationId());
			result.put("socialNetworkType", mParams.getSocialNetworkType());
		}catch(Exception e){
			Logger.i(TAG, Log.getStackTraceString(e));
		}
		
		return result.toString();
	}

	@Override
	public BaseTask clone() {
		// The copy shares the same callbacks and params object.
		return new AuthenticationTask(mCallbacks, mParams);
	}

}
