/*
 * Wraps an access token and a list of CircleMember objects. The list is turned into a map keyed by
 * list position, so it serializes as an object under contactDetails.
 */
package uk.co.ee.soldatia.models.task_params;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.ee.soldatia.models.CircleMember;

public class PopulateCircleParams extends BaseTokenParams {

  @SerializedName("contactDetails")
  private Map<Integer, CircleMember> mContactDetails;

  public PopulateCircleParams() {
    mContactDetails = new HashMap<Integer, CircleMember>();
  }

  public PopulateCircleParams(String accessToken, List<CircleMember> contacts) {
    super(accessToken);
    mContactDetails = new HashMap<Integer, CircleMember>();
    setContactDetails(contacts);
  }

  public Map<Integer, CircleMember> getContactDetails() {
    return mContactDetails;
  }

  /**
   * A null list leaves the current map untouched. Otherwise the map is cleared and refilled,
   * dropping any earlier entries; for example, members [a, b] become {0: a, 1: b}.
   */
  public void setContactDetails(List<CircleMember> contactDetails) {
    if (contactDetails != null) {
      mContactDetails.clear();
      for (int i = 0; i < contactDetails.size(); i++) {
        mContactDetails.put(i, contactDetails.get(i));
      }
    }

  }


}
