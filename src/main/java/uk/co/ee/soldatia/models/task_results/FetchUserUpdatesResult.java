/*
 * Collects one update snapshot: a list of air events, a count of new notifications, a single
 * future event and a Joda-Time timestamp, each exposed through its own getter and setter.
 */
package uk.co.ee.soldatia.models.task_results;

import java.util.List;

import org.joda.time.DateTime;

import uk.co.ee.soldatia.models.EventModel;

public class FetchUserUpdatesResult {

  private List<EventModel> mAirEvents;
  private int mNewNotifications;
  private EventModel mFutureEvent;
  /**
   * No time zone conversion happens here; the DateTime keeps whatever zone the caller gave it.
   */
  private DateTime mDateTimeUTC;

  public List<EventModel> getAirEvents() {
    return mAirEvents;
  }

  public void setAirEvents(List<EventModel> airEvents) {
    this.mAirEvents = airEvents;
  }

  public int getNewNotifications() {
    return mNewNotifications;
  }

  public void setNewNotifications(int newNotifications) {
    this.mNewNotifications = newNotifications;
  }

  public EventModel getFutureEvent() {
    return mFutureEvent;
  }

  public void setFutureEvent(EventModel futureEvent) {
    this.mFutureEvent = futureEvent;
  }

  public DateTime getDateTimeUTC() {
    return mDateTimeUTC;
  }

  public void setDateTimeUTC(DateTime dateTimeUTC) {
    this.mDateTimeUTC = dateTimeUTC;
  }
}
