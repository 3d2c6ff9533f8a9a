/*
 * Success result carrying an untyped content object, which callers must cast.
 */
package uk.co.ee.soldatia.models.task_results;

public class ResultSuccess extends ResultBase {

  protected Object mContent;

  public Object getContent() {
    return mContent;
  }

  public void setContent(Object content) {
    this.mContent = content;
  }

}
