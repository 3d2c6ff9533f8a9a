/*
 * Orders event and circle lists for display. The timeline sort reverses EventModel's natural order
 * in place. The EPG sort builds a new list grouped by status. Circles are sorted in place with
 * default circles first.
 */
package uk.co.ee.soldatia.helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.ee.soldatia.models.CircleModel;
import uk.co.ee.soldatia.models.EventModel;

public class SortUtils {

    public static void sortEventsForTimeline(List<EventModel> events) {
        Collections.sort(events, new Comparator<EventModel>() {
            @Override
            public int compare(EventModel event1, EventModel event2) {
                // Negating compareTo gives the reverse of EventModel's natural order.
                return event1.compareTo(event2) * -1;
            }
        });
    }

    /**
     * Returns a new list of PAST, then NOW, then FUTURE events, each group in natural order.
     * Events with any other status are left out, and the input list is not changed.
     */
    public static List<EventModel> sortEventsForEPG(List<EventModel> events) {
        List<EventModel> result = new ArrayList<>();
        result.addAll(findEventsByStatus(events, EventModel.PAST));
        result.addAll(findEventsByStatus(events, EventModel.NOW));
        result.addAll(findEventsByStatus(events, EventModel.FUTURE));
        return result;
    }

    private static List<EventModel> findEventsByStatus(List<EventModel> all, int status) {
        List<EventModel> result = new ArrayList<>();
        for (EventModel event : all) {
            if (event.getStatus() == status) {
                result.add(event);
            }
        }
        Collections.sort(result);
        return result;
    }

    public static void sortCirclesForAdapter(List<CircleModel> circles) {
        Collections.sort(circles, new Comparator<CircleModel>() {
            @Override
            public int compare(CircleModel lhs, CircleModel rhs) {
                // Default circles come before non-default ones. Within the same group, names
                // compare with String.compareTo, so uppercase sorts before lowercase: Zoo comes
                // before apple.
                return lhs.isDefault() && !rhs.isDefault() ?
                        -1 : (!lhs.isDefault() && rhs.isDefault() ? 1 : lhs.getName().compareTo(rhs.getName()));
            }
        });
    }

}
