/*
 * Adds an optional new name and a new default flag for a circle edit to the circle name and token
 * that the parent holds.
 */
package uk.co.ee.soldatia.models.task_params;

public class EditCircleParams extends CircleParams {
  private String newCircleName;
  /**
   * Boxed, so an instance built with the no-argument constructor holds null here until
   * setNewDefault is called; isNewDefault unboxes this value.
   */
  private Boolean newCircleDefault;

  public EditCircleParams() {

  }

  public EditCircleParams(String accessToken, String circleName, String newCircleName, Boolean newCircleDefault) {
    super(accessToken, circleName);
    this.newCircleName = newCircleName;
    this.newCircleDefault = newCircleDefault;
  }

  public String getNewName() {
    return newCircleName;
  }

  public void setNewName(String newName) {
    this.newCircleName = newName;
  }

  public boolean isNewDefault() {
    return newCircleDefault;
  }

  public void setNewDefault(boolean newDefault) {
    this.newCircleDefault = newDefault;
  }
}
