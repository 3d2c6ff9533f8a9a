/*
 * Adds an MP4 link string to the image link inherited from BaseLinksFetchResult.
 */
package uk.co.ee.soldatia.models.task_results;

public class FetchReplayLinks extends BaseLinksFetchResult {

  private String mp4Link;

  public String getMp4Link() {
    return mp4Link;
  }

  public void setMp4Link(String mp4Link) {
    this.mp4Link = mp4Link;
  }
}
