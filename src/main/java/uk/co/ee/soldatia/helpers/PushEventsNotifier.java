/*
 * Hands out a single PushEventsNotifier created on the first getInstance call; the private
 * constructor allows no other construction.
 */
package uk.co.ee.soldatia.helpers;

import java.util.HashMap;
import java.util.Map;

public class PushEventsNotifier {

    private Map<String, Object> mObservables = new HashMap<>();

    public static PushEventsNotifier instance;

    public static PushEventsNotifier getInstance(){
        if (instance == null) {
            instance = new PushEventsNotifier();
        }
        return instance;
    }

    private PushEventsNotifier(){
    }
}
