/*
 * Holds the parameters for a notification query: a receiver id, a locale and a limit/offset pair.
 * They are serialized under the keys receiver, locale, limit and offset.
 */
package uk.co.ee.soldatia.models.task_params;

import com.google.gson.annotations.SerializedName;

public class FetchNotificationsParams {
  @SerializedName("receiver")
  private String mUserIdentifier;

  @SerializedName("locale")
  private String mLocale;

  /**
   * Boxed, so an instance built with the no-argument constructor leaves limit and offset null, and
   * Gson omits null values by default. The four-argument constructor and the setters take int, so
   * once set these values are never null.
   */
  @SerializedName("limit")
  private Integer mLimit;

  @SerializedName("offset")
  private Integer mOffset;

  public FetchNotificationsParams() {

  }

  public FetchNotificationsParams(String userId, String locale, int limit, int offset) {
    mUserIdentifier = userId;
    mLocale = locale;
    mLimit = limit;
    mOffset = offset;
  }

  public String getUserIdentifier() {
    return mUserIdentifier;
  }

  public void setUserIdentifier(String userIdentifier) {
    this.mUserIdentifier = userIdentifier;
  }

  public String getLocale() {
    return mLocale;
  }

  public void setLocale(String locale) {
    this.mLocale = locale;
  }

  public Integer getLimit() {
    return mLimit;
  }

  public void setLimit(int limit) {
    this.mLimit = limit;
  }

  public Integer getOffset() {
    return mOffset;
  }

  public void setOffset(int offset) {
    this.mOffset = offset;
  }
}
