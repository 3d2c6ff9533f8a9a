/*
 * Checks that a GCM push broadcast becomes a notification for a logged-in user, that the
 * notification opens the replay or EPG screen the push data calls for, and that a listener
 * registered under a key gets the parsed push. Each push goes through push(), and the steps must
 * run in order: the first push comes before login, then login and listener registration, then the
 * two pushes that are expected to post notifications.
 */
package uk.co.ee.soldatia.broadcast_receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import uk.co.ee.soldatia.activities.EPGActivity;
import uk.co.ee.soldatia.activities.ReplayActivity;
import uk.co.ee.soldatia.helpers.SharedPrefs;
import uk.co.ee.soldatia.models.PushDataModel;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

    private static Notification push(String data) {
        Application app = RuntimeEnvironment.getApplication();
        // The action and the package-name category match the intent GCM delivers. The "message"
        // extra becomes the notification text, and the "data" extra holds the JSON the receiver
        // parses.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", "Alice is broadcasting").putExtra("data", data));
        // The broadcast is only queued on the main looper, so idling it runs the receiver before
        // the notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads only the notification posted under id 11, so each call sees whatever the latest
        // push left under that id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(11);
    }

    @Test
    public void pushBecomesANotificationThatOpensItsScreenAndReachesTheOpenScreen() {
        // Login has not been set yet, so this push must leave nothing under id 11.
        assertNull(push("{\"eventIdentifier\":\"ev-1\"}"));

        SharedPrefs.putLoggedIn(true);
        final List<PushDataModel> received = new ArrayList<>();
        // The listener is kept under the key "screen", and that same key removes it at the end.
        GcmBroadcastReceiver.registerReceiver(received::add, "screen");
        Notification replay = push("{\"eventIdentifier\":\"ev-1\",\"isOwned\":true}");
        // The saved intent is the one wrapped in the notification's PendingIntent. With "isOwned"
        // true it targets ReplayActivity and carries the event id, is_mine and the
        // start-from-notification flag.
        Intent open = shadowOf(replay.contentIntent).getSavedIntent();
        assertEquals(ReplayActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ev-1", open.getStringExtra("identifier"));
        assertTrue(open.getBooleanExtra("is_mine", false));
        assertTrue(open.getBooleanExtra(GcmBroadcastReceiver.KEY_START_FROM_NOTIFICATION, false));
        // The listener's model takes its message from the broadcast's "message" extra and isOwned
        // from the JSON in "data".
        assertEquals("Alice is broadcasting", received.get(0).getMessage());
        assertTrue(received.get(0).isOwned());

        Notification epg = push("{\"eventIdentifier\":\"ev-2\",\"notificationType\":\"new_future_event\"}");
        assertEquals(EPGActivity.class.getName(), shadowOf(epg.contentIntent).getSavedIntent().getComponent().getClassName());
        // registerReceiver is a static call, so the listener is removed here to keep it from
        // receiving pushes in later tests.
        GcmBroadcastReceiver.unregisterReceiver("screen");
    }
}
