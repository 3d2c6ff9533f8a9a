package eu.ixvetix.streamer;

import android.net.TrafficStats;
import android.os.Process;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches how many bytes this app sends each second while adaptive bitrate is on. When a second
 * sends less than the one before, the link is falling behind and the streamer lowers its video
 * bitrate; otherwise it raises it.
 */
public class TrafficObserver {

	private static final long PERIOD_MILLIS = 1000;
	private static TrafficObserver instance;

	private Timer timer;
	private long lastTotal;
	private long lastSent = -1;

	public static synchronized TrafficObserver getInstance() {
		if (instance == null) {
			instance = new TrafficObserver();
		}
		return instance;
	}

	public synchronized void startMonitoring() {
		cancelMonitoring();
		lastTotal = TrafficStats.getUidTxBytes(Process.myUid());
		lastSent = -1;
		timer = new Timer("traffic observer");
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				observe();
			}
		}, PERIOD_MILLIS, PERIOD_MILLIS);
	}

	public synchronized void cancelMonitoring() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private synchronized void observe() {
		long total = TrafficStats.getUidTxBytes(Process.myUid());
		long sent = total - lastTotal;
		lastTotal = total;
		if (lastSent >= 0) {
			if (sent < lastSent) {
				RtmpStreamer.getInstance().decreaseBitRate();
			} else {
				RtmpStreamer.getInstance().increaseBitRate();
			}
		}
		lastSent = sent;
	}
}
