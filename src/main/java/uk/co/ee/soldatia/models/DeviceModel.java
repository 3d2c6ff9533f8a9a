/*
 * A plain holder for a device's name, login token, unique id, app version and registration id.
 */
package uk.co.ee.soldatia.models;

import com.google.gson.annotations.SerializedName;

public class DeviceModel {

    private String mName;

    /**
     * Serialized as "login_token". The other fields keep Gson's default key, the field name
     * itself, such as "mName".
     */
    @SerializedName("login_token")
    private String mDeviceToken;

    private String mDeviceUniqueId;
    private String mDeviceAppVersion;

    private String mRegId;

    public DeviceModel() {
    }

    /**
     * Only name and token are set here. The unique id, app version and registration id stay null
     * until their setters run.
     */
    public DeviceModel(String name, String deviceToken) {
        this.mName = name;
        this.mDeviceToken = deviceToken;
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

    public String getDeviceAppVersion() {
        return mDeviceAppVersion;
    }

    public void setDeviceAppVersion(String deviceAppVersion) {
        this.mDeviceAppVersion = deviceAppVersion;
    }

    public String getRegId() {
        return mRegId;
    }

    public void setRegId(String regId) {
        this.mRegId = regId;
    }

}
