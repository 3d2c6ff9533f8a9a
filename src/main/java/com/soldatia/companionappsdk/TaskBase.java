/*
 * Forwards AsyncTask's main-thread hooks to a TaskCallbacks listener. Pre-execute, progress and
 * post-execute calls are passed on only when a listener is set, so a task built with the
 * no-argument constructor reports nothing. Subclasses supply doInBackground, and setCallbacks can
 * replace the listener before a hook runs.
 */
package com.soldatia.companionappsdk;

import android.os.AsyncTask;

abstract class TaskBase extends AsyncTask<String, Object, Object> {
    private TaskCallbacks mCallbacks;

    public static interface TaskCallbacks {
        public void onPreExecute();
        public void onProgressUpdate(Object... progress);
        public void onPostExecute(Object result);
    }

    public TaskBase() {
        //do nothing
    }

    public TaskBase(TaskCallbacks callbacks) {
        mCallbacks = callbacks;
    }
    @Override
    protected void onPreExecute()
    {
        if (mCallbacks != null)
            mCallbacks.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Object... progress)
    {
        if (mCallbacks != null)
            mCallbacks.onProgressUpdate(progress);
    }

    public void setCallbacks(TaskCallbacks callbacks)
    {
        mCallbacks = callbacks;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (mCallbacks != null)
            mCallbacks.onPostExecute(result);
    }
}
