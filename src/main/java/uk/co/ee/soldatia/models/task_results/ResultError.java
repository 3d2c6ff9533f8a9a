/*
 * Error result whose constructor presets the error flag to true; it also adds an integer error id.
 */
package uk.co.ee.soldatia.models.task_results;

public class ResultError extends ResultBase {

  protected int mErrorId;

  public ResultError(){
    super();
    mError = true;
  }

  public int getErrorId() {
    return mErrorId;
  }

  public void setErrorId(int errorId) {
    this.mErrorId = errorId;
  }
}
