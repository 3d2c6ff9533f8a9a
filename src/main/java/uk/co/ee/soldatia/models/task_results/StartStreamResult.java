/*
 * Adds a stream link, an event identifier and an HLS link to the error and message fields of
 * ErrorMessageResult.
 */
package uk.co.ee.soldatia.models.task_results;

public class StartStreamResult extends ErrorMessageResult {

  private String mStreamLink;
  private String mEventIdentifier;
  private String mHlsLink;

  public StartStreamResult() {
  }

  /**
   * Fills the inherited result code, error flag and message directly. The HLS link is left null
   * and must be set with setHlsLink.
   */
  public StartStreamResult(int resultCode, boolean error, String message, String streamLink,
      String eventIdentifier) {
    mResultCode = resultCode;
    this.error = error;
    this.message = message;
    mStreamLink = streamLink;
    mEventIdentifier = eventIdentifier;
  }

  public String getStreamLink() {
    return mStreamLink;
  }

  public void setStreamLink(String streamLink) {
    mStreamLink = streamLink;
  }

  public String getEventIdentifier() {
    return mEventIdentifier;
  }

  public void setEventIdentifier(String eventIdentifier) {
    mEventIdentifier = eventIdentifier;
  }

  public void setHlsLink(String mHlsLink) {
    this.mHlsLink = mHlsLink;
  }

  public String getHlsLink() {
    return mHlsLink;
  }
}
