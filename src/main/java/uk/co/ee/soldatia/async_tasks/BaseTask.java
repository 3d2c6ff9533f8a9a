package uk.co.ee.soldatia.async_tasks;

import android.os.AsyncTask;

/**
 * Takes String params and reports Object progress and results. An AsyncTask runs only once, so
 * clone() supplies a fresh task for a rerun.
 */
public abstract class BaseTask extends AsyncTask<String, Object, Object> implements Cloneable {

    public interface TaskCallbacks {
        // interface to return result for caller ( onPostExecute(Object result) )
        // or/and progress of task for example ( onProgressUpdate(progress[]) )
        void onPreExecute();

        void onProgressUpdate(Object... progress);

        void onPostExecute(Object result);
    }

    /**
     * Callback for caller. Could be null and, in that case, nobody will know
     * about some events of task.
     */
    protected TaskCallbacks mCallbacks;

    /**
     * On this stage task is not attached to caller and not starts.
     *
     * @param callbacks - reference to caller which starts and gets values from this task
     */
    public BaseTask(TaskCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * If sth need to happen after start task forward this event to caller
     */
    @Override
    protected void onPreExecute() {
        if (mCallbacks != null) {
            mCallbacks.onPreExecute();
        }
    }

    /**
     * If publishProgress was called forward this event to caller
     *
     * @param progress - any updates to send to caller and work with them in UI
     */
    @Override
    protected void onProgressUpdate(Object... progress) {
        if (mCallbacks != null) {
            mCallbacks.onProgressUpdate(progress);
        }
    }

    /**
     * This method can be used like listener for outer object and callbacks from this
     * object can be used to get result in different place
     *
     * @param callbacks - reference to caller which gets results and is interested in them
     */
    public void setCallbacks(TaskCallbacks callbacks) {
        // Redirects the pre-execute, progress and result events that come later. Passing null
        // drops them.
        mCallbacks = callbacks;
    }

    /**
     * Forward event result from this task to caller
     *
     * @param result the result of the operation computed by task
     */
    @Override
    protected void onPostExecute(Object result) {
        if (mCallbacks != null) {
            mCallbacks.onPostExecute(result);
        }
    }

    /**
     * Subclasses build a new, unstarted task from the same constructor arguments.
     */
    public abstract BaseTask clone();
}
