/*
 * Adds a circle name to the inherited access token; the two-argument constructor sets both, and
 * the empty one leaves both null.
 */
package uk.co.ee.soldatia.models.task_params;

public class CircleParams extends BaseTokenParams {

  private String circleName;

  public CircleParams() {
  }

  public CircleParams(String accessToken, String circleName) {
    super(accessToken);
    this.circleName = circleName;
  }

  public String getCircleName() {
    return circleName;
  }

  public void setCircleName(String circleName) {
    this.circleName = circleName;
  }
}
