/*
 * Registers a device by sending the JSON body built by BaseDeviceTask as a POST to the device URL;
 * reading the returned login token is inherited.
 */
package uk.co.ee.soldatia.async_tasks.device_tasks;

import android.util.Pair;

import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.models.DeviceModel;

public class AddDeviceTask extends BaseDeviceTask {

	public AddDeviceTask(TaskCallbacks callbacks, DeviceModel addingDevice) {
		super(callbacks, addingDevice);
	}

	@Override
	protected Pair<Integer, String> makeRequest() {
		return mRequestManager.makePostRequest();
	}

	@Override
	public BaseTask clone() {
		return new AddDeviceTask(mCallbacks, mAddingDevice);
	}

}
