/*
 * Public entry point of the upload SDK. uploadFile builds a TaskUpload from the stored context,
 * HttpClient and listener, registers this object as the task's TaskBase callbacks, and starts it
 * on AsyncTask's thread pool. Progress objects that the task publishes arrive in onProgressUpdate
 * and are forwarded to the listener, while stopUpload acts only on the most recently started task.
 */
package com.soldatia.uploadsdk;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import org.apache.http.client.HttpClient;

public class LiveLifeUpload implements TaskBase.TaskCallbacks {
    public static final int UPLOAD_MANUAL = 10;
    public static final int UPLOAD_AUTO_WIFI = 11;
    public static final int UPLOAD_AUTO_ALL = 12;

    private TaskUpload mTask;
    private HttpClient mHttpClient;
    private LiveLifeUploadListener mListener;
    private Context mContext;

    public LiveLifeUpload(Context context, HttpClient httpClient, LiveLifeUploadListener uploadListener) {
        mHttpClient = httpClient;
        mListener = uploadListener;
        mContext = context;
    }

    public void uploadFile(File file, String folder, String eventIdentifier, boolean uploadPreview,
                           boolean uploadVideo, long uploadedEarlier) {
        // Each call replaces mTask, so an earlier upload that is still running can no longer be
        // reached by stopUpload.
        mTask = new TaskUpload(mContext, mListener, this, mHttpClient, file, folder, eventIdentifier, uploadPreview, uploadVideo, uploadedEarlier);
        // THREAD_POOL_EXECUTOR lets several uploads run in parallel instead of queuing behind
        // other AsyncTasks on the serial default executor.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    public void stopUpload() {
        if (mTask != null) {
            mTask.stopUpload();
        }
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onProgressUpdate(Object... params) {
        // The task must publish a Progress as the first argument; anything else fails this cast on
        // the main thread.
        Progress uploadProgress = (Progress) params[0];
        if (mListener != null)	{
            mListener.onUpload(uploadProgress.getEventIdentifier(), uploadProgress.getBytesUploaded(), uploadProgress.getPercent());
        }
    }

    @Override
    public void onPostExecute(Object result) {
    }
}
