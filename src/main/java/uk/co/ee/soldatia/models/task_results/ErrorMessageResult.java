package uk.co.ee.soldatia.models.task_results;

/**
 * A result that carries its own error flag and message, as the server's start-stream reply does.
 */
public class ErrorMessageResult extends ResultBase {

  protected boolean error;
  protected String message;

  public ErrorMessageResult() {
  }

  @Override
  public boolean isError() {
    return error;
  }

  public String getMessage() {
    return message;
  }
}
