/*
 * Carries three independent booleans, fetchCircles, fetchFacebook and fetchMe, which are read
 * through the toFetch accessors. There is no no-argument constructor, so every instance starts
 * with all three flags set explicitly.
 */
package uk.co.ee.soldatia.models.task_params;

public class FetchCirclesParams {

  private boolean fetchCircles;
  private boolean fetchFacebook;
  private boolean fetchMe;

  public FetchCirclesParams(boolean fetchCircles, boolean fetchFacebook, boolean fetchMe) {
    this.fetchCircles = fetchCircles;
    this.fetchFacebook = fetchFacebook;
    this.fetchMe = fetchMe;
  }

  /**
   * The accessors use a toFetch prefix rather than is or get.
   */
  public boolean toFetchCircles() {
    return fetchCircles;
  }

  public void setFetchCircles(boolean fetchCircles) {
    this.fetchCircles = fetchCircles;
  }

  public boolean toFetchFacebook() {
    return fetchFacebook;
  }

  public void setFetchFacebook(boolean fetchFacebook) {
    this.fetchFacebook = fetchFacebook;
  }

  public boolean toFetchMe() {
    return fetchMe;
  }

  public void setFetchMe(boolean fetchMe) {
    this.fetchMe = fetchMe;
  }
}
