/*
 * Queues file uploads sent in as start intents and runs them one after another through a
 * LiveLifeUpload, which reports back through the listener methods below. onStartCommand adds each
 * request to a FIFO queue and polls it only when mUploading is false; the flag is set in
 * onUploadStarted and cleared in onUploadEnded, which polls again, and polling an empty queue
 * stops the service. Progress goes out both as a broadcast and as a progress notification whose id
 * is chosen when each upload starts. Bound clients reach the instance through the binder to stop
 * the running upload or ask which event is uploading.
 */
package uk.co.ee.soldatia.services;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.soldatia.companionappsdk.LiveLifeHttpClientSingleton;
import com.soldatia.uploadsdk.LiveLifeUpload;
import com.soldatia.uploadsdk.LiveLifeUploadListener;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.Utils;
import uk.co.ee.soldatia.models.EventModel;

public class UploadService extends Service implements LiveLifeUploadListener {

    /**
     * Extra keys shared by the start intent and the progress broadcast; the identifier and
     * uploaded-earlier keys appear in both.
     */
    public static final String KEY_EVENT_IDENTIFIER = "identifier";
    public static final String KEY_PROGRESS = "progress";
    public static final String KEY_UPLOADED_EARLIER = "uploaded_earlier";
    public static final String KEY_UPLOAD_FOLDER = "upload_folder";
    public static final String KEY_FILE_PATH = "path";
    public static final String KEY_UPLOAD_PREVIEW = "upload_preview";
    public static final String KEY_UPLOAD_VIDEO = "upload_video";

    private LiveLifeUpload mUploader;
    private String mCurrentEventIdentifier;
    /**
     * onStartCommand adds to the tail and uploadFromQueue polls the head, so uploads run in
     * request order.
     */
    private Queue<EventUploadParams> mEventsToUpload = new LinkedList<EventUploadParams>();
    private NotificationManager mNotificationManager;
    /**
     * Chosen in onUploadStarted and used for every progress update and the final cancel of that
     * one upload.
     */
    private int mCurrentNotificationId;
    /**
     * True from onUploadStarted until onUploadEnded; decides whether a new request starts the
     * queue and whether stopCurrentUpload reaches the uploader.
     */
    private boolean mUploading = false;

    /**
     * Each call queues one upload. uploadedEarlier is the byte count to resume from. onUpload
     * broadcasts the running total under the same key, so a receiver can pass it back here later.
     */
    public static void startUploadService(Activity activity, File fileToUpload, EventModel event, long uploadedEarlier,
                                          boolean uploadPreview, boolean uploadVideo) {
        Intent intent = new Intent(activity, UploadService.class);
        intent.putExtra(KEY_EVENT_IDENTIFIER, event.getIdentifier());
        intent.putExtra(KEY_UPLOAD_FOLDER, event.getUploadFolder());
        intent.putExtra(KEY_FILE_PATH, fileToUpload.getAbsolutePath());
        intent.putExtra(KEY_UPLOAD_PREVIEW, uploadPreview);
        intent.putExtra(KEY_UPLOAD_VIDEO, uploadVideo);
        intent.putExtra(KEY_UPLOADED_EARLIER, uploadedEarlier);
        activity.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new UploadServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mUploader = new LiveLifeUpload(this, LiveLifeHttpClientSingleton.getInstance(), this);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing extras fall back to false for both flags, 0 for the resume offset (start from
        // the first byte) and null for the strings.
        EventUploadParams params = new EventUploadParams();
        params.eventIdentifier = intent.getStringExtra(KEY_EVENT_IDENTIFIER);
        params.uploadFolder = intent.getStringExtra(KEY_UPLOAD_FOLDER);
        params.filePath = intent.getStringExtra(KEY_FILE_PATH);
        params.uploadPreview = intent.getBooleanExtra(KEY_UPLOAD_PREVIEW, false);
        params.uploadVideo = intent.getBooleanExtra(KEY_UPLOAD_VIDEO, false);
        params.uploadedEarlier = intent.getLongExtra(KEY_UPLOADED_EARLIER, 0);

        mEventsToUpload.add(params);
        if (!mUploading) {
            uploadFromQueue();
        }

        // If the process is killed, the system does not recreate the service, so requests still
        // waiting in the in-memory queue are lost.
        return START_NOT_STICKY;
    }

    public void stopCurrentUpload() {
        if (mUploading) {
            mUploader.stopUpload();
        }
    }

    public boolean isEventVideoUploading(String eventIdentifier) {
        // Parsed as (mUploading && id != null) ? equals : false, since && binds tighter than ?:,
        // so it is false when idle and false for a null argument.
        return mUploading && mCurrentEventIdentifier != null ? mCurrentEventIdentifier.equals(eventIdentifier) : false;
    }

    private void uploadFromQueue() {
        // poll returns null on an empty queue, which ends the service.
        EventUploadParams toUpload = mEventsToUpload.poll();
        if (toUpload == null) {
            stopSelf();
        } else {
            mCurrentEventIdentifier = toUpload.eventIdentifier;
            File uploadFile = new File(toUpload.filePath);
            // When the uploader reports the end through onUploadEnded, the next queued entry is
            // polled.
            mUploader.uploadFile(uploadFile, toUpload.uploadFolder, toUpload.eventIdentifier, toUpload.uploadPreview,
                    toUpload.uploadVideo, toUpload.uploadedEarlier);
        }
    }

    private void notifyUploadProgress(int progress) {
        // Determinate bar with a maximum of 100, so progress is read as a percentage, e.g. 45
        // fills 45 of 100.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notifications_default_picture)
                .setContentTitle(getString(R.string.app_name))
                .setProgress(100, progress, false);
        mNotificationManager.notify(mCurrentNotificationId, builder.build());
    }

    @Override
    public void onUploadStarted(String eventIdentifier) {
        mUploading = true;
        // A new id per upload keeps its notification apart from the previous upload's, which
        // onUploadEnded has already cancelled.
        mCurrentNotificationId = Utils.randInt(0, 1000);
        notifyUploadProgress(0);
    }

    @Override
    public void onUpload(String eventIdentifier, long totalUploaded, int progress) {
        // Receivers must register for this exact action string to get progress updates.
        Intent intent = new Intent("uk.co.ee.soldatia.progress_broadcast_action");
        intent.putExtra(KEY_EVENT_IDENTIFIER, eventIdentifier);
        intent.putExtra(KEY_PROGRESS, progress);
        intent.putExtra(KEY_UPLOADED_EARLIER, totalUploaded);
        sendBroadcast(intent);

        notifyUploadProgress(progress);
    }

    @Override
    public void onUploadEnded(String eventIdentifier) {
        // State is cleared before polling so the next upload's onUploadStarted sets it afresh.
        mUploading = false;
        mCurrentEventIdentifier = null;
        mNotificationManager.cancel(mCurrentNotificationId);
        uploadFromQueue();
    }

    @Override
    public void onError(String message) {
        // Only the notification is removed here; mUploading, the current identifier and the queue
        // are left unchanged.
        if (mNotificationManager != null) {
            mNotificationManager.cancel(mCurrentNotificationId);
        }
    }

    public String getCurrentEventIdentifierUploading() {
        return mCurrentEventIdentifier;
    }

    /**
     * Plain holder for one queued request, filled from the intent extras in onStartCommand.
     */
    private class EventUploadParams {
        String eventIdentifier;
        String uploadFolder;
        String filePath;
        boolean uploadPreview;
        boolean uploadVideo;
        long uploadedEarlier;
    }

    /**
     * Returns the service object itself, so a bound client in the same process calls its public
     * methods directly.
     */
    public class UploadServiceBinder extends Binder {

        public UploadService getService() {
            return UploadService.this;
        }
    }
}
