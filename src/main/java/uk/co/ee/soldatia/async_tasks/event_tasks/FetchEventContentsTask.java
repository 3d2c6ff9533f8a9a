/*
 * Fetches the info for an event upload folder with a GET to EVENT/<folder>/info. The parsed JSON
 * is passed through unchanged, leaving its interpretation to the caller.
 */
package uk.co.ee.soldatia.async_tasks.event_tasks;

import org.json.JSONException;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;

public class FetchEventContentsTask extends BaseJsonResultTask {

	private String mEventUploadFolder;

	public FetchEventContentsTask(TaskCallbacks callbacks,
			String eventUploadFolder) {
		super(callbacks);
		mEventUploadFolder = eventUploadFolder;
	}

	@Override
	public BaseTask clone() {
		return new FetchEventContentsTask(mCallbacks, mEventUploadFolder);
	}

	@Override
	protected Object doInBackground(String... params) {
		mRequestManager.setUrl(RequestManager.EVENT + "/"
				+ mEventUploadFolder + "/info");
		return createResult(mRequestManager.makeGetRequest());
	}

	/**
	 * No conversion takes place: the caller gets whatever value createResult parsed.
	 */
	@Override
	protected Object createContent(Object jContent) throws JSONException {
		return jContent;
	}

}
