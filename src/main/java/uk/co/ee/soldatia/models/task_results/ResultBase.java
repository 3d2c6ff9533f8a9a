/*
 * Base for task results, holding an error flag and a result code.
 */
package uk.co.ee.soldatia.models.task_results;

public abstract class ResultBase {
  protected boolean mError;
  /**
   * Marked transient, so Gson and Java serialization skip it; the code has to be set in memory
   * after parsing.
   */
  protected transient int mResultCode;

  public boolean isError() {
    return mError;
  }

  public void setError(boolean error) {
    mError = error;
  }

  public void setResultCode(int resultCode) {
    mResultCode = resultCode;
  }

  public int getResultCode() {
    return mResultCode;
  }
}
