/*
 * Keeps a list of EventModel items in the inherited mItems list and edits it by event identifier:
 * removal, bulk add, in-place update and lookup. Methods that change the list call
 * notifyDataSetChanged so bound views redraw. Adding also calls the subclass's sortEvents first,
 * so the new order is in place before the redraw.
 */
package uk.co.ee.soldatia.adapters;

import android.content.Context;

import java.util.Iterator;
import java.util.List;

import uk.co.ee.soldatia.models.EventModel;

/**
 * Base calendar events adapter
 */
public abstract class BaseEventsAdapter extends BaseContextAdapter {
    public BaseEventsAdapter(Context context, List<? extends Object> items) {
        super(context, items);
    }

    /**
     * Remove the event with the specified id
     *
     */
    public void removeEvent(String eventIdentifier) {
        // The iterator's own remove deletes during the walk without a
        // ConcurrentModificationException, and the loop goes on after a hit, so every event with
        // that identifier is removed.
        final Iterator<EventModel> iter = (Iterator<EventModel>) mItems.listIterator();

        while (iter.hasNext()) {
            final EventModel event = iter.next();

            if (event.getIdentifier().equals(eventIdentifier)) {
                iter.remove();
            }
        }

        // Runs even when nothing matched.
        notifyDataSetChanged();
    }

    public void addEvents(List<EventModel> events) {
        mItems.addAll(events);
        // Sorting after the append lets the new events take their place in the subclass's order.
        sortEvents();
        notifyDataSetChanged();
    }

    public void updateEvent(EventModel event) {
        String identifier = event.getIdentifier();

        for (Object obj : mItems) {
            EventModel eventModel = (EventModel) obj;

            if (identifier.equals(eventModel.getIdentifier())) {
                // Copies fields into the existing object instead of replacing it, so the event
                // keeps its list position. Only the first match is updated, and if nothing matches
                // there is no redraw.
                eventModel.absorbFieldsFromOtherEvent(event);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Returns the first event with an equal identifier, or null when none matches.
     */
    public EventModel findEventByIdentifier(String eventIdentifier) {
        EventModel result = null;

        for (Object object : mItems) {
            if (((EventModel) object).getIdentifier().equals(eventIdentifier)) {
                result = (EventModel) object;
                break;
            }
        }

        return result;
    }

    /**
     * Subclasses define the list order, which addEvents applies.
     */
    abstract protected void sortEvents();
}
