/*
 * Bundles a page of timeline events with video and view totals and a count of events fetched. All
 * of them are held as plain fields with getters and setters.
 */
package uk.co.ee.soldatia.models.task_results;

import java.util.List;

import uk.co.ee.soldatia.models.EventModel;

public class FetchTimelineResult {

  private List<EventModel> mEvents;

  private int mVideosCount;

  private int mViewsCount;

  /**
   * Not set by the three-argument constructor, so it stays 0 until setEventsFetched is called. It
   * is kept separately from the size of the events list.
   */
  private int mEventsFetched;

  public FetchTimelineResult() {

  }

  /**
   * Stores the given list by reference.
   */
  public FetchTimelineResult(List<EventModel> events, int videosCount, int viewsCount) {
    mEvents = events;
    mVideosCount = videosCount;
    mViewsCount = viewsCount;
  }

  public List<EventModel> getEvents() {
    return mEvents;
  }

  public void setEvents(List<EventModel> events) {
    this.mEvents = events;
  }

  public int getVideosCount() {
    return mVideosCount;
  }

  public void setVideosCount(int videosCount) {
    this.mVideosCount = videosCount;
  }

  public int getViewsCount() {
    return mViewsCount;
  }

  public void setViewsCount(int viewsCount) {
    this.mViewsCount = viewsCount;
  }

  public int getEventsFetched() {
    return mEventsFetched;
  }

  public void setEventsFetched(int eventsFetched) {
    this.mEventsFetched = eventsFetched;
  }
}
