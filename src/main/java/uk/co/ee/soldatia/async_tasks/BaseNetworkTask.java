/*
 * Gives each network task its own RequestManager, created along with the task, for setting the URL
 * and sending requests.
 */
package uk.co.ee.soldatia.async_tasks;

import uk.co.ee.soldatia.helpers.network_utils.RequestManager;

public abstract class BaseNetworkTask extends BaseTask {

    protected RequestManager mRequestManager = new RequestManager();

    public BaseNetworkTask(TaskCallbacks callbacks) {
        super(callbacks);
    }
}
