/*
 * Turns each incoming push message into one status-bar notification and one in-process callback.
 * onReceive checks the login flag and the message type. extractDataFromJSON parses the "data"
 * extra into a NotificationData. makeNotification posts a notification whose tap target
 * createPendingIntent picks from the notification type. sendBroadcast then hands the identifier,
 * message and ownership to every receiver in the static sLocalReceivers map. That map is shared by
 * all instances and keeps its entries until unregisterReceiver removes them.
 */
package uk.co.ee.soldatia.broadcast_receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;

import org.json.JSONObject;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.activities.EPGActivity;
import uk.co.ee.soldatia.activities.HomeScreenActivity;
import uk.co.ee.soldatia.activities.ReplayActivity;
import uk.co.ee.soldatia.activities.ShootingScreenActivity;
import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.helpers.ParseUtils;
import uk.co.ee.soldatia.helpers.SharedPrefs;
import uk.co.ee.soldatia.models.EventModel;
import uk.co.ee.soldatia.models.PushDataModel;

/**
 * Handles push messages. While logged out it drops them, as it drops the service's
 * deleted-messages and send-error notices. Otherwise it posts one system notification and passes
 * the payload to the in-process receivers registered here.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	public static final String 	KEY_START_FROM_NOTIFICATION = "start_from_notification";
	public static final String 	KEY_START_ACTIVITY_NAME = "start_activity_name";
	public static final String	ACTION_GCM_RECEIVED = "uk.co.ee.soldatia.gcm_received_broadcast_action";
	
	/**
	 * Implemented by in-process listeners; onReceive is called synchronously from this receiver's
	 * onReceive for each push that gets past the login and message-type checks.
	 */
	public interface NotificationReceiver {
		public void onReceive(PushDataModel pushData);
	}
	
	/**
	 * Parsed payload of one push. notificationType defaults to the empty string and owned to
	 * false, so the equals checks in createPendingIntent never see null, and payloads without a
	 * type fall to the replay branch.
	 */
	public class NotificationData {
		private String eventIdentifier;
		private String notificationType = "";
		private EventModel futureEvent;
		private boolean owned = false;
	}

	/**
	 * Listeners keyed by a caller-chosen string; registering under an existing key replaces the
	 * old listener. HashMap gives no call order and no thread synchronization.
	 */
	private static HashMap<String, NotificationReceiver> sLocalReceivers = new HashMap<String, NotificationReceiver>();
	private boolean fromNotification = true;

	public static void registerReceiver(NotificationReceiver receiver, String key) {
		sLocalReceivers.put(key, receiver);
	}
	
	public static void unregisterReceiver(String key) {
		sLocalReceivers.remove(key);
	}

	private static void notifyReceivers(PushDataModel pushData) {
		for (NotificationReceiver receiver : sLocalReceivers.values()) {
			receiver.onReceive(pushData);
		}
	}

	private String TAG = "push_received";

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d(TAG, "push received");
		// Nothing is parsed or shown while logged out, because this check runs before the extras
		// are touched.
		if (!SharedPrefs.isLoggedIn()) {
			return;
		}
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) { // has effect of unparcelling Bundle
			Logger.i(TAG, "Received: " + extras.toString());
			String jString = extras.getString("data");
			// jString may hold only some keys; extractDataFromJSON returns defaults for whatever
			// it could not read.
			NotificationData notificationData = extractDataFromJSON(jString);
			String message = extras.getString("message");
			// The notification is posted before any listener is called, so a listener that throws
			// cannot prevent the notification.
			makeNotification(notificationData, message, context);
			sendBroadcast(notificationData, message, context);
		}
	}

	private void makeNotification(NotificationData notificationData, String message, Context context) {
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.notifications_default_picture)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message);

		builder.setContentIntent(createPendingIntent(notificationData, context));
		builder.build();
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = builder.getNotification();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The fixed id 11 makes each new push replace the previous notification instead of
		// stacking beside it; FLAG_AUTO_CANCEL removes it once tapped.
		nm.notify(11, notification);
	}

	private PendingIntent createPendingIntent(NotificationData notificationData, Context context) {

		Intent intent;
		// The type string picks the target screen: new_future_event opens EPGActivity,
		// not_valid_future_event opens HomeScreenActivity, and end_valid_future_event opens
		// ShootingScreenActivity with the parsed event if there is one. Every other value,
		// including the empty default, opens ReplayActivity with the event details. Example:
		// {"eventIdentifier":"e1","isOwned":true} has no type, so ReplayActivity gets identifier
		// e1 and is_mine true.
		if (notificationData.notificationType.equals("new_future_event")) {
			intent = new Intent(context, EPGActivity.class);
			intent.putExtra(KEY_START_ACTIVITY_NAME, EPGActivity.class.getSimpleName());
		} else if (notificationData.notificationType.equals("not_valid_future_event")) {
			intent = new Intent(context, HomeScreenActivity.class);
			intent.putExtra(KEY_START_ACTIVITY_NAME, HomeScreenActivity.class.getSimpleName());
		} else if (notificationData.notificationType.equals("end_valid_future_event")) {
			intent = new Intent(context, ShootingScreenActivity.class);
			intent.putExtra(KEY_START_ACTIVITY_NAME, ShootingScreenActivity.class.getSimpleName());
			if (notificationData.futureEvent != null) {
				intent.putExtra("futureEvent", notificationData.futureEvent);
			}
		} else {
			intent = new Intent(context, ReplayActivity.class);
			intent.putExtra(KEY_START_ACTIVITY_NAME, ReplayActivity.class.getSimpleName());
			putDataToIntent(intent, notificationData);
		}
		// fromNotification is true and is not reassigned in this class, so every tap intent
		// carries true under KEY_START_FROM_NOTIFICATION.
		intent.putExtra(KEY_START_FROM_NOTIFICATION, fromNotification);
		// Request code 1 with FLAG_UPDATE_CURRENT reuses the pending intent for the same target
		// activity and overwrites its extras with this push's values.
		return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void putDataToIntent(Intent intent, NotificationData notificationData) {
		intent.putExtra("identifier", notificationData.eventIdentifier);
		intent.putExtra("is_mine", notificationData.owned);
		// The status is always EventModel.UNDEFINED here, since nothing parsed from the payload
		// sets it.
		intent.putExtra("status", EventModel.UNDEFINED);
	}

	private NotificationData extractDataFromJSON(String data) {
		NotificationData notificationData = new NotificationData();
		try {
			JSONObject jData = new JSONObject(data);
			// eventIdentifier is required. getString throws when it is missing, the catch logs the
			// error, and the remaining keys are skipped and keep their defaults. An unparseable
			// string lands in the same catch and yields an all-default object.
			notificationData.eventIdentifier = jData.getString("eventIdentifier");
			if (jData.has("notificationType")) {
				notificationData.notificationType = jData.getString("notificationType");	
			}
			if (jData.has("isOwned")) {
				notificationData.owned = jData.getBoolean("isOwned");
			}
			if (jData.has("futureEvent")) {
				JSONObject jFutureEvent = jData.getJSONObject("futureEvent");
				EventModel futureEvent = ParseUtils.parseOneEvent(jFutureEvent);
				// Whatever status parseOneEvent set is overwritten, so a pushed futureEvent is
				// always marked FUTURE.
				futureEvent.setStatus(EventModel.FUTURE);
				notificationData.futureEvent = futureEvent;
			}
		} catch (Exception ex) {
			Logger.i(TAG, Log.getStackTraceString(ex));
		}
		return notificationData;
	}
	
	private void sendBroadcast(NotificationData notificationData, String message, Context context) {
		Intent intent = new Intent(ACTION_GCM_RECEIVED);
		putDataToIntent(intent, notificationData);
		intent.putExtra("message", message);
		// Listeners get only the identifier, message and ownership; notificationType and
		// futureEvent are not passed on.
		PushDataModel pushDataModel = new PushDataModel();
		pushDataModel.setEventIdentifier(notificationData.eventIdentifier);
		pushDataModel.setMessage(message);
		pushDataModel.setOwned(notificationData.owned);
		notifyReceivers(pushDataModel);
	}
}
