/*
 * Plain data holder for a device's display name, unique id and token; the two-argument constructor
 * leaves the unique id null, and DeviceManager.findMyDevice calls equals on that id.
 */
package com.soldatia.companionappsdk;

public class ModelDevice {

    /**
     * human readable device name
     */
    private String mName;

    /**
     * unique identifier for device
     */
    private String mDeviceUniqueId;

    private String mDeviceToken;

    public ModelDevice() {
        super();
    }

    public ModelDevice(String name, String deviceToken) {
        mName = name;
        mDeviceToken = deviceToken;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getDeviceToken() {
        return mDeviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.mDeviceToken = deviceToken;
    }

    public String getDeviceUniqueId() {
        return mDeviceUniqueId;
    }

    public void setDeviceUniqueId(String deviceUniqueId) {
        this.mDeviceUniqueId = deviceUniqueId;
    }

}
