/*
 * Adds a device login token string to the fields inherited from ErrorMessageResult.
 */
package uk.co.ee.soldatia.models.task_results;

public class AddDeviceResult extends ErrorMessageResult {

  private String deviceLoginToken;

  public String getDeviceLoginToken() {
    return deviceLoginToken;
  }

  public void setDeviceLoginToken(String deviceLoginToken) {
    this.deviceLoginToken = deviceLoginToken;
  }
}
