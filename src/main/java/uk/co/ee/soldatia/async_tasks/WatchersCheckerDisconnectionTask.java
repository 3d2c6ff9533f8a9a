/*
 * Calls disconnect on a WatchersChecker off the main thread and returns null, so callbacks learn
 * only that it finished.
 */
package uk.co.ee.soldatia.async_tasks;

import uk.co.ee.soldatia.helpers.watchers_check.WatchersChecker;

public class WatchersCheckerDisconnectionTask extends BaseTask {

    private WatchersChecker mChecker;

    public WatchersCheckerDisconnectionTask(TaskCallbacks callbacks, WatchersChecker checker) {
        super(callbacks);
        mChecker = checker;
    }

    @Override
    public BaseTask clone() {
        // The clone disconnects the same checker instance.
        return new WatchersCheckerDisconnectionTask(mCallbacks, mChecker);
    }

    @Override
    protected Object doInBackground(String... params) {
        mChecker.disconnect();
        return null;
    }
}
