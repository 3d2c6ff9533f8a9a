/*
 * Loads one circle by GETting circle/{identifier} and parses the reply into a CircleModel. It then
 * sorts the members by their natural order. For a circle named "me", it fills in a missing image
 * on the first member. createContent returns the resulting model.
 */
package uk.co.ee.soldatia.async_tasks.circle_tasks;

import android.util.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.ParseUtils;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.CircleMember;
import uk.co.ee.soldatia.models.CircleModel;
import uk.co.ee.soldatia.models.data.CurrentUserModel;

public class FetchCircleInfoTask extends BaseJsonResultTask {

	private String mCircleIdentifier;

	public FetchCircleInfoTask(TaskCallbacks callbacks, String circleIdentifier) {
		super(callbacks);
		mCircleIdentifier = circleIdentifier;
	}

	@Override
	protected Object doInBackground(String... params) {
		// No body is set, and the identifier is appended to the path as given.
		mRequestManager.setUrl(RequestManager.CIRCLE + "/"
				+ mCircleIdentifier);

		Pair<Integer, String> answer = mRequestManager.makeGetRequest();
		return createResult(answer);
	}

	@Override
	public BaseTask clone() {
		return new FetchCircleInfoTask(mCallbacks, mCircleIdentifier);
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		JSONObject jCircle = (JSONObject) jContent;
		CircleModel result = ParseUtils.parseCircle(jCircle);
		List<CircleMember> members = result.getMembers();
		// The sort runs before modifyMe, so the member patched there is the first one after
		// sorting.
		Collections.sort(members);
		modifyMe(result);
		return result;
	}

	private void modifyMe(CircleModel circle) {
		// The match ignores case, so "Me" and "ME" also qualify; lowercasing uses the default
		// locale.
		if (circle.getName().toLowerCase(Locale.getDefault()).equals("me")) {
			List<CircleMember> members = circle.getMembers();
			// An empty member list is left unchanged.
			if (members.size() > 0) {
				CircleMember meMember = members.get(0);
				// Only a null link is replaced, and an existing image is kept. The replacement is
				// a profile picture URL built from the current user's social id, asking for a
				// 200x200 square image.
				if (meMember.getImageLink() == null) {
					String id = CurrentUserModel.getInstance().getSocialUserId();
					meMember.setImageLink("https://graph.facebook.com/" + id
							+ "/picture?type=square&width=200&height=200");
				}
			}
		}
	}

}
