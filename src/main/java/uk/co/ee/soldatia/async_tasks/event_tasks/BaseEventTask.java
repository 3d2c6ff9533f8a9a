/*
 * Stores the EventParams used by the add, edit and delete event tasks and points the request
 * manager at RequestManager.EVENT, which a subclass may replace before it sends.
 */
package uk.co.ee.soldatia.async_tasks.event_tasks;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.task_params.EventParams;

/**
 * Base task with event name for future editing and deleting
 */
public abstract class BaseEventTask extends BaseJsonResultTask {

	protected EventParams mParams;

	public BaseEventTask(TaskCallbacks callbacks, EventParams event) {
		super(callbacks);
		mParams = event;
		mRequestManager.setUrl(RequestManager.EVENT);
	}

}
