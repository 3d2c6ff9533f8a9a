/*
 * Gives each network task its own Request, created in the constructor and used by doInBackground.
 */
package com.soldatia.companionappsdk;

abstract class TaskNetworkBase extends TaskBase
{
    protected Request mRequest;

    public TaskNetworkBase(TaskCallbacks callbacks) {
        super(callbacks);
        mRequest = new Request();
    }
}
