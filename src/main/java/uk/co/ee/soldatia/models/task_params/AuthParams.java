/*
 * Holds the social-network user id, network type, application id and access token for an
 * authentication request as plain mutable fields with getters and setters. None of the fields are
 * annotated, so any field-based serializer uses the field names as they stand.
 */
package uk.co.ee.soldatia.models.task_params;

public class AuthParams {

  private String mSocialNetworkUserId;
  private String mApplicationId;
  private String mSocialNetworkType;
  private String mSocNetwAccessToken;

  public AuthParams() {
  }

  /**
   * Sets only the user id and the network type; the application id and access token stay null
   * until their setters are called.
   */
  public AuthParams(String sourceId, String sourceName) {
    mSocialNetworkUserId = sourceId;
    mSocialNetworkType = sourceName;
  }

  public String getSocialNetworkUserId() {
    return mSocialNetworkUserId;
  }

  public void setSocialNetworkUserId(String socialNetworkUserId) {
    mSocialNetworkUserId = socialNetworkUserId;
  }

  public String getApplicationId() {
    return mApplicationId;
  }

  public void setApplicationId(String applicationId) {
    mApplicationId = applicationId;
  }

  public String getSocialNetworkType() {
    return mSocialNetworkType;
  }

  public void setSocialNetworkType(String socialNetworkType) {
    mSocialNetworkType = socialNetworkType;
  }

  public String getSocNetwAccessToken() {
    return mSocNetwAccessToken;
  }

  public void setSocNetwAccessToken(String accessToken) {
    mSocNetwAccessToken = accessToken;
  }
}
