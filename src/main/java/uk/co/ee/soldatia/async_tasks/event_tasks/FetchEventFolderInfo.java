/*
 * Reads the video and preview sizes of an event's folder. It sends a GET to
 * EVENT/<identifier>/info and copies two numeric fields of the JSON reply into an
 * EventFolderInfoResult.
 */
package uk.co.ee.soldatia.async_tasks.event_tasks;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.task_results.EventFolderInfoResult;

public class FetchEventFolderInfo extends BaseJsonResultTask {

	private String mEventIdentifier;

	public FetchEventFolderInfo(TaskCallbacks callbacks,
			String eventIdentifier) {
		super(callbacks);
		mEventIdentifier = eventIdentifier;
	}

	@Override
	public BaseTask clone() {
		return new FetchEventFolderInfo(mCallbacks, mEventIdentifier);
	}

	@Override
	protected Object doInBackground(String... params) {
		mRequestManager.setUrl(RequestManager.EVENT + "/" + mEventIdentifier
				+ "/info");
		
		Pair<Integer, String> answer = mRequestManager.makeGetRequest();
		return createResult(answer);
	}

	/**
	 * Expects a JSON object with both uploaded-chunks and preview.jpeg as numbers. A reply without
	 * preview.jpeg makes getLong throw JSONException, and a non-object reply fails on the cast.
	 */
	@Override
	protected Object createContent(Object jContent) throws JSONException {
		EventFolderInfoResult content = new EventFolderInfoResult();
		JSONObject jObject = (JSONObject) jContent;
		content.setVideoSize(jObject.getLong("uploaded-chunks"));
		content.setPreviewSize(jObject.getLong("preview.jpeg"));
		return content;
	}
	
	

}
