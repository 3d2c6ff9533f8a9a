/*
 * Sends the device JSON built by BaseDeviceTask as a PUT to the device URL, updating an existing
 * device; token parsing is inherited.
 */
package uk.co.ee.soldatia.async_tasks.device_tasks;

import android.util.Pair;

import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.models.DeviceModel;

public class UpdateDeviceTask extends BaseDeviceTask {

	public UpdateDeviceTask(TaskCallbacks callbacks, DeviceModel addingDevice) {
		super(callbacks, addingDevice);
	}

	@Override
	protected Pair<Integer, String> makeRequest() {
		return mRequestManager.makePutRequest();
	}

	@Override
	public BaseTask clone() {
		return new UpdateDeviceTask(mCallbacks, mAddingDevice);
	}

}
