/*
 * Carries one application id, which Gson writes and reads under the JSON key applicationId rather
 * than the field name mApplicationId.
 */
package uk.co.ee.soldatia.models.task_params;

import com.google.gson.annotations.SerializedName;

public class BaseAuthParams {
  @SerializedName("applicationId")
  private String mApplicationId;

  public String getApplicationId() {
    return mApplicationId;
  }

  public void setApplicationId(String applicationId) {
    this.mApplicationId = applicationId;
  }
}
