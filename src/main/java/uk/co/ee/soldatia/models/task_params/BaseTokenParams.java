/*
 * Holds the access token that other task parameter types extend; the empty constructor leaves it
 * null until set.
 */
package uk.co.ee.soldatia.models.task_params;

public class BaseTokenParams {

  private String accessToken;

  public BaseTokenParams() {
  }

  public BaseTokenParams(String accessToken) {
    this.accessToken = accessToken;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }
}
