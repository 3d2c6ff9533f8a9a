/*
 * Logs each start request and returns START_STICKY, so the system restarts the service if it is
 * killed; binding returns a binder whose getService hands back this same instance to the client.
 */
package uk.co.ee.soldatia.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import uk.co.ee.soldatia.helpers.Logger;

public class NotificationsService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("service", "started");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new NotificationsServiceBinder();
    }

    public class NotificationsServiceBinder extends Binder {

        public NotificationsService getService() {
            return NotificationsService.this;
        }
    }
}
