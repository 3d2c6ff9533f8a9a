/*
 * Adds the EventModel of a created event to the fields inherited from ErrorMessageResult.
 */
package uk.co.ee.soldatia.models.task_results;

import uk.co.ee.soldatia.models.EventModel;

public class AddEventResult extends ErrorMessageResult {

  private EventModel createdEvent;

  public EventModel getCreatedEvent() {
    return createdEvent;
  }

  public void setCreatedEvent(EventModel createdEvent) {
    this.createdEvent = createdEvent;
  }
}
