/*
 * Polls the user-updates endpoint and packs the answer into a FetchUserUpdatesResult. The result
 * holds the list of on-air events, the count of new notifications, the server's UTC time and, when
 * present, one future event.
 */
package uk.co.ee.soldatia.async_tasks;

import android.util.Pair;

import java.util.List;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.soldatia.helpers.ParseUtils;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.EventModel;
import uk.co.ee.soldatia.models.task_results.FetchUserUpdatesResult;

public class FetchUserUpdatesTask extends BaseJsonResultTask {

    public FetchUserUpdatesTask(BaseTask.TaskCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    protected Object doInBackground(String... params) {

        mRequestManager.setUrl(RequestManager.FETCH_USER_UPDATES);

        Pair<Integer, String> answer = mRequestManager.makeGetRequest();

        return createResult(answer);
    }

    @Override
    protected Object createContent(Object jContent) throws JSONException {

        JSONObject jContentObject = (JSONObject) jContent;

        FetchUserUpdatesResult result = new FetchUserUpdatesResult();

        // "airEvents", "newNotifications" and "dateTimeUTC" are required; a missing key throws
        // JSONException, which createResult turns into a wrong-data error.
        List<EventModel> airEvents = ParseUtils.parseEvents(jContentObject.getJSONArray("airEvents"));

        result.setAirEvents(airEvents);

        result.setNewNotifications(jContentObject.getInt("newNotifications"));

        // dateTimeNoMillis expects ISO text with seconds and an offset but no fraction of a
        // second; other text makes parseDateTime throw IllegalArgumentException, which
        // createResult also catches.
        DateTimeFormatter dtf = ISODateTimeFormat.dateTimeNoMillis();

        result.setDateTimeUTC(dtf.parseDateTime(jContentObject.getString("dateTimeUTC")));

        // The future event is optional; when present, its status is set to FUTURE whatever the
        // parser assigned.
        if (jContentObject.has("futureEvent")) {
            JSONObject jFutureEvent = jContentObject.getJSONObject("futureEvent");
            EventModel futureEvent = ParseUtils.parseOneEvent(jFutureEvent);
            // status of an event that has not started yet
            futureEvent.setStatus(EventModel.FUTURE);
            result.setFutureEvent(futureEvent);
        }
        return result;
    }

    @Override
    public BaseTask clone() {
        return new FetchUserUpdatesTask(mCallbacks);
    }
}
