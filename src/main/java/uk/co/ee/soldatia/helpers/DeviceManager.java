/*
 * Finds the running device in device lists, builds a model describing it, and reads or sets a
 * stored registered flag. isMyDevicePresent, findMyDevice and excludeMyDevice each match by
 * comparing a device's unique id with the ANDROID_ID read at construction. The local flag lives in
 * SharedPrefs and does not depend on any list.
 */
package uk.co.ee.soldatia.helpers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import uk.co.ee.soldatia.models.DeviceModel;

public class DeviceManager {

    private String mMyDeviceIdentifier;

    private String mMyDeviceName;

    /**
     * ANDROID_ID is read once and is the only key matched against getDeviceUniqueId; a device
     * with no unique id is never this one. Build.MODEL serves only as the name.
     */
    public DeviceManager(Context context) {
        mMyDeviceIdentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        mMyDeviceName = Build.MODEL;
    }

    public boolean isMyDevicePresent(List<DeviceModel> devices) {
        boolean result = false;
        for (DeviceModel device : devices) {
            if (device.getDeviceUniqueId() != null && device.getDeviceUniqueId().equals(mMyDeviceIdentifier)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public DeviceModel createMyDevice() {
        DeviceModel model = new DeviceModel();
        model.setDeviceUniqueId(mMyDeviceIdentifier);
        model.setName(mMyDeviceName);
        return model;
    }

    /**
     * Sets only the stored flag; it sends nothing and changes no device list.
     */
    public void registerMyDeviceLocally() {
        SharedPrefs.putDeviceRegistered(true);
    }

    /**
     * Returns the first matching device, or null when none matches, as with an empty list.
     */
    public DeviceModel findMyDevice(List<DeviceModel> devices) {
        DeviceModel myDevice = null;
        for (DeviceModel device : devices) {
            if (device.getDeviceUniqueId() != null && device.getDeviceUniqueId().equals(mMyDeviceIdentifier)) {
                myDevice = device;
                break;
            }
        }
        return myDevice;
    }

    public boolean isMyDeviceRegisteredLocally() {
        return SharedPrefs.isDeviceRegistered();
    }

    /**
     * Builds a new list and leaves the argument unchanged, keeping the original order; every entry
     * with this device's id is dropped, so duplicates of it are all removed.
     */
    public List<DeviceModel> excludeMyDevice(List<DeviceModel> otherDevices) {
        List<DeviceModel> result = new ArrayList<>();
        for (DeviceModel device : otherDevices) {
            if (device.getDeviceUniqueId() == null || !device.getDeviceUniqueId().equals(mMyDeviceIdentifier)) {
                result.add(device);
            }
        }
        return result;
    }

}
