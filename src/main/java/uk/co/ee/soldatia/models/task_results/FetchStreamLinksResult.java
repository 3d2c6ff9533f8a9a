/*
 * Adds HLS and RTMP link strings to the image link and status fields inherited through
 * BaseLinksFetchResult.
 */
package uk.co.ee.soldatia.models.task_results;

public class FetchStreamLinksResult extends BaseLinksFetchResult {

  private String hlsLink;
  private String rtmpLink;

  public String getHlsLink() {
    return hlsLink;
  }

  public void setHlsLink(String hlsLink) {
    this.hlsLink = hlsLink;
  }

  public String getRtmpLink() {
    return rtmpLink;
  }

  public void setRtmpLink(String rtmpLink) {
    this.rtmpLink = rtmpLink;
  }
}
