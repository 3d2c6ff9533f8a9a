/*
 * Base for tasks that change an event's circles. It stores the parameters and builds the URL
 * EVENT/<identifier>/circle from them.
 */
package uk.co.ee.soldatia.async_tasks.event_tasks;

import uk.co.ee.soldatia.async_tasks.BaseJsonResultTask;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.task_params.EventParams;

public abstract class EditEventCirclesTask extends BaseJsonResultTask{

	protected EventParams mParams;
	public EditEventCirclesTask(TaskCallbacks callbacks, EventParams params) {
		super(callbacks);
		// params must be non-null, since its identifier is read here to build the URL.
		mRequestManager.setUrl(RequestManager.EVENT+"/"+params.getEventIdentifier()+"/circle");
		mParams = params;
	}

}
