/*
 * Maps a JSON object keyed by file names to two long values: the value under video.mp4 goes into
 * videoSize and the value under preview.jpeg goes into previewSize.
 */
package uk.co.ee.soldatia.models.task_results;

import com.google.gson.annotations.SerializedName;

public class EventFolderInfoResult {

  // response JSON properties begin
  @SerializedName("video.mp4")
  private long videoSize;

  /**
   * If a key is missing from the JSON, its field stays at 0; the same holds for the video entry.
   */
  @SerializedName("preview.jpeg")
  private long previewSize;

  public long getVideoSize() {
    return videoSize;
  }

  public void setVideoSize(long videoSize) {
    this.videoSize = videoSize;
  }

  public long getPreviewSize() {
    return previewSize;
  }

  public void setPreviewSize(long previewSize) {
    this.previewSize = previewSize;
  }

  // response JSON properties end
}
