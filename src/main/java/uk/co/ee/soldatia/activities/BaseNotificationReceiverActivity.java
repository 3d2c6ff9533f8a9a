/*
 * Forwards push notifications to subclasses only while the screen is in the foreground. The screen
 * registers with GcmBroadcastReceiver under its class name in onResume and unregisters in onPause.
 * Each PushDataModel passed to onReceive goes to the subclass's onNotificationReceived.
 */
package uk.co.ee.soldatia.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import uk.co.ee.soldatia.broadcast_receivers.GcmBroadcastReceiver;
import uk.co.ee.soldatia.models.PushDataModel;

public abstract class BaseNotificationReceiverActivity extends BaseSoldatiaActivity implements GcmBroadcastReceiver.NotificationReceiver {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The runtime class name is the key, so each screen class has its own registration slot,
		// and onPause removes it by the same key.
		GcmBroadcastReceiver.registerReceiver(this, getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		GcmBroadcastReceiver.unregisterReceiver(getClass().getName());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	protected abstract void onNotificationReceived(PushDataModel model);

	@Override
	public void onReceive(PushDataModel data) {
		onNotificationReceived(data);
	}

	/**
	 * Builds a PushDataModel from the intent's "message", "identifier" and "is_mine" extras;
	 * is_mine is false when absent.
	 */
	private class NotificationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			PushDataModel data = new PushDataModel();
			String message = intent.getStringExtra("message");
			String eventIdentifier = intent.getStringExtra("identifier");
			boolean isMine = intent.getBooleanExtra("is_mine", false);

			data.setEventIdentifier(eventIdentifier);
			data.setMessage(message);
			data.setOwned(isMine);

			onNotificationReceived(data);
		}
	}
}
