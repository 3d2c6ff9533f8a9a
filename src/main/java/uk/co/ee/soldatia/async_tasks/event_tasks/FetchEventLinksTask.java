/*
 * Fetches the playback links of an event with a GET to EVENT/<identifier>/links, a URL set in the
 * constructor. The status passed in picks the result type: stream links when it equals
 * EventModel.NOW, a replay link otherwise. Both result types can also carry an image link.
 */
package uk.co.ee.soldatia.async_tasks.event_tasks;

import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.EventModel;
import uk.co.ee.soldatia.models.task_results.BaseLinksFetchResult;
import uk.co.ee.soldatia.models.task_results.FetchReplayLinks;
import uk.co.ee.soldatia.models.task_results.FetchStreamLinksResult;

public class FetchEventLinksTask extends BaseJsonResultTask {

	private String mEventIdentifier;
	/**
	 * Compared only with EventModel.NOW in createContent; every other value selects the replay
	 * result.
	 */
	private int mEventStatus;
	
	public static final int FETCH_STREAM_LINKS = 0;
	public static final int FETCH_REPLAY_LINKS = 1;

	public FetchEventLinksTask(TaskCallbacks callbacks, String eventIdentifier,
			int eventStatus) {
		super(callbacks);
		mEventIdentifier = eventIdentifier;
		mEventStatus = eventStatus;
		mRequestManager.setUrl(RequestManager.EVENT + "/" + mEventIdentifier
				+ "/links");
	}

	@Override
	public BaseTask clone() {
		return new FetchEventLinksTask(mCallbacks, mEventIdentifier, mEventStatus);
	}

	@Override
	protected Object doInBackground(String... params) {
		Pair<Integer, String> answer = mRequestManager.makeGetRequest();
		return createResult(answer);
	}

	@Override
	protected Object createContent(Object jContent) throws JSONException {
		// Every link key is optional. An absent key leaves that field unset instead of throwing,
		// so a NOW reply that has only hlsLink gives a result with no RTMP link.
		JSONObject jObject = (JSONObject) jContent;
		BaseLinksFetchResult result;
		if (mEventStatus == EventModel.NOW){
			result = new FetchStreamLinksResult();
			if (jObject.has("hlsLink")){
				((FetchStreamLinksResult) result).setHlsLink(jObject.getString("hlsLink"));
			}
			if (jObject.has("rtmpLink")){
				((FetchStreamLinksResult) result).setRtmpLink(jObject.getString("rtmpLink"));
			}
		}
		else{
			result = new FetchReplayLinks();
			if (jObject.has("mp4Link")){
				((FetchReplayLinks)result).setMp4Link(jObject.getString("mp4Link"));
			}
		}
		if (jObject.has("imageLink")){
			result.setImageLink(jObject.getString("imageLink"));
		}
		return result;	
	}

	

}
