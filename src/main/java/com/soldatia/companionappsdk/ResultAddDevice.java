/*
 * Result of adding a device: a device login token on top of ResultBase's error flag and result
 * code.
 */
package com.soldatia.companionappsdk;

public class ResultAddDevice extends ResultBase {

    private String deviceLoginToken;

    public String getDeviceLoginToken() {
        return deviceLoginToken;
    }

    public void setDeviceLoginToken(String deviceLoginToken) {
        this.deviceLoginToken = deviceLoginToken;
    }
}
