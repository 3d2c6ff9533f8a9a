/*
 * Adds one image link string to the error flag and result code of ResultBase, and is shared by the
 * link-fetch results.
 */
package uk.co.ee.soldatia.models.task_results;

public class BaseLinksFetchResult extends ResultBase {

  protected String imageLink;

  public String getImageLink() {
    return imageLink;
  }

  public void setImageLink(String imageLink) {
    this.imageLink = imageLink;
  }
}
