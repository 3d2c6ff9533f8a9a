package eu.ixvetix.streamer;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Runs the streamer's start, stop and bitrate changes off the main thread, one at a time, as
 * RtmpStreamer asks with the "action" extra: 0 stops the streamer, 1 starts it, 2 applies the new
 * video bitrate and 3 stops the session. An action the streamer's state does not allow is logged.
 */
public class StreamerService extends IntentService {

	private static final String TAG = "StreamerService";

	public StreamerService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		RtmpStreamer streamer = RtmpStreamer.getInstance();
		int action = intent.getIntExtra("action", -1);
		try {
			switch (action) {
			case 0:
				streamer.stop();
				break;
			case 1:
				streamer.start();
				break;
			case 2:
				streamer.changeVideoBitRate();
				break;
			case 3:
				streamer.closeSession();
				break;
			}
		} catch (IllegalStateException e) {
			Log.d(TAG, "action " + action + " refused", e);
		}
	}
}
