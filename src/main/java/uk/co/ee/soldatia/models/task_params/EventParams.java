/*
 * Describes an event by name, description, start date string, identifier and a list of viewing
 * circle ids, with JSON keys fixed by annotations. Values can be set through the constructor,
 * through fluent setters that return this, or through the inner Builder. The Builder writes
 * straight into the fields of the EventParams instance that created it. build hands back that same
 * instance, so any later setter call on the builder still changes the object that was already
 * returned.
 */
package uk.co.ee.soldatia.models.task_params;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EventParams {

  @SerializedName("eventIdentifier")
  protected String mEventIdentifier;

  @SerializedName("eventName")
  protected String mEventName;

  @SerializedName("eventDescription")
  protected String mEventDescription;

  @SerializedName("startDate")
  protected String mEventStartDate;

  /**
   * Serialized as viewingCircles; the list is stored by reference, not copied.
   */
  @SerializedName("viewingCircles")
  protected List<Integer> mEventViewingCircleIds;

  public EventParams(){

  }

  /**
   * Leaves the identifier null; set it afterwards with setEventIdentifier or through the builder.
   */
  public EventParams (String name, String description, String date, List<Integer> circles){
    mEventName = name;
    mEventDescription = description;
    mEventStartDate = date;
    mEventViewingCircleIds = circles;
  }

  public String getName() {
    return mEventName;
  }

  public EventParams setName(String name) {
    this.mEventName = name;
    return this;
  }

  public String getDescription() {
    return mEventDescription;
  }

  public EventParams setDescription(String description) {
    this.mEventDescription = description;
    return this;
  }

  public String getDate() {
    return mEventStartDate;
  }

  public EventParams setDate(String date) {
    this.mEventStartDate = date;
    return this;
  }

  public List<Integer> getCircleIds() {
    return mEventViewingCircleIds;
  }

  public EventParams setCircleIds(List<Integer> circleIds) {
    this.mEventViewingCircleIds = circleIds;
    return this;
  }

  public String getEventIdentifier() {
    return mEventIdentifier;
  }

  public EventParams setEventIdentifier(String identifier) {
    mEventIdentifier = identifier;
    return this;
  }

  /**
   * Creates a fresh EventParams and an inner Builder bound to it, so each call starts from
   * all-null fields.
   */
  public static EventParams.Builder newBuilder() {
    return (new EventParams()).new Builder();
  }

  public class Builder {
    public Builder setEventStartDate(String eventStartDate) {
      mEventStartDate = eventStartDate;
      return this;
    }

    public Builder setEventDescription(String eventDescription) {
      mEventDescription = eventDescription;
      return this;
    }

    public Builder setEventName(String eventName) {
      mEventName = eventName;
      return this;
    }

    public Builder setEventViewingCircles(List<Integer> eventViewingCircles) {
      mEventViewingCircleIds = eventViewingCircles;
      return this;
    }

    public Builder setEventIdentifier(String eventIdentifier) {
      mEventIdentifier = eventIdentifier;
      return this;
    }

    public EventParams build() {
      return EventParams.this;
    }
  }

}
