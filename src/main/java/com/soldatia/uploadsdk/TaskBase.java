/*
 * Base AsyncTask for the SDK that forwards onPreExecute, onProgressUpdate and onPostExecute, which
 * AsyncTask runs on the main thread, to an optional TaskCallbacks. A null callbacks reference
 * makes each forward a no-op, and setCallbacks can swap or detach the callbacks while the task
 * runs. Subclasses supply doInBackground, which takes String parameters and returns the Object
 * passed to onPostExecute.
 */
package com.soldatia.uploadsdk;

import android.content.Context;
import android.os.AsyncTask;

abstract class TaskBase extends AsyncTask<String, Object, Object> {

    private TaskCallbacks mCallbacks;

    protected Context mContext;

    public TaskBase(Context context, TaskCallbacks callbacks) {
        mCallbacks = callbacks;
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        if (mCallbacks != null) {
            mCallbacks.onPreExecute();
        }
    }

    @Override
    protected void onProgressUpdate(Object... params) {
        if (mCallbacks != null) {
            mCallbacks.onProgressUpdate(params);
        }
    }

    public void setCallbacks(TaskCallbacks callbacks) {
        this.mCallbacks = callbacks;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (mCallbacks != null) {
            mCallbacks.onPostExecute(result);
        }
    }

    /**
     * Callback interface through which the task can report its
     * progress and status.
     */
    public interface TaskCallbacks {
        void onPreExecute();

        void onProgressUpdate(Object... params);

        void onPostExecute(Object result);
    }
}
