/*
 * Gives each network task its own RequestManager around the supplied HttpClient; subclasses set
 * its URL and params before posting.
 */
package com.soldatia.uploadsdk;

import android.content.Context;

import org.apache.http.client.HttpClient;

abstract class TaskNetworkBase extends TaskBase {
    protected RequestManager mRequestManager;

    public TaskNetworkBase(Context context, TaskCallbacks callbacks, HttpClient httpClient) {
        super(context, callbacks);
        mRequestManager = new RequestManager(httpClient);
    }
}
