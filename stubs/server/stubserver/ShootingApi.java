/*
 * Part of the replacement server (stubs/): streaming from the phone. Starting a stream makes the
 * user's new live event (event_status 1) in State.events, or puts the user's own upcoming event
 * live, and answers its stream link (rtmp, where the phone sends), its event identifier and its
 * web link (the HLS link viewers get); the event keeps the rtmp link in its links. Stopping the
 * stream ends the event: it becomes a past event (event_status 3), a replay. The device must be one
 * of the user's; "_device" is the login token that streams into the event.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;

class ShootingApi {

    static final String RTMP = "rtmp://media.example/live/";
    static final String MEDIA = "https://media.example/live/";
    /** A device token that is none of the user's, or a stream that isn't the device's. */
    static final int BAD_DEVICE = 34;
    /** An event that is not the user's, or that is over. */
    static final int EVENT_UNAVAILABLE = 16;

    static void register(StubServer server) {
        State state = server.state;
        server.route("POST", "/api/v1/device/start-stream", call -> {
            JsonObject user = call.requireUser();
            JsonObject body = call.json();
            String device = device(user, State.str(body, "deviceAccessToken"));
            String identifier = State.str(body, "eventIdentifier");
            JsonObject event;
            if (identifier != null) {
                event = ownEvent(state, user, identifier);
                if (event.get("event_status").getAsInt() == EventsApi.PAST) {
                    throw new StubServer.ApiError(EVENT_UNAVAILABLE);
                }
                event.addProperty("event_status", EventsApi.NOW);
            } else {
                String name = body.has("eventName") ? State.str(body, "eventName") : "Live";
                JsonArray circles = body.has("viewingCircles") ? body.getAsJsonArray("viewingCircles") : new JsonArray();
                event = EventsApi.addEvent(state, user, name, EventsApi.date(OffsetDateTime.now()), EventsApi.NOW, circles);
                identifier = State.str(event, "event_identifier");
            }
            if (body.has("geoLocation")) {
                event.add("_geoLocation", body.get("geoLocation"));
            }
            event.addProperty("_device", device);
            JsonObject links = new JsonObject();
            links.addProperty("rtmpLink", RTMP + identifier);
            links.addProperty("imageLink", MEDIA + identifier + ".jpg");
            event.add("links", links);
            JsonObject content = new JsonObject();
            content.addProperty("streamLink", RTMP + identifier);
            content.addProperty("eventIdentifier", identifier);
            content.addProperty("webLink", MEDIA + identifier + ".m3u8");
            return content;
        });
        server.route("POST", "/api/v1/device/stop-stream", call -> {
            JsonObject user = call.requireUser();
            JsonObject body = call.json();
            String device = device(user, State.str(body, "deviceAccessToken"));
            JsonObject event = ownEvent(state, user, State.str(body, "eventIdentifier"));
            if (event.get("event_status").getAsInt() != EventsApi.NOW || !device.equals(State.str(event, "_device"))) {
                throw new StubServer.ApiError(BAD_DEVICE);
            }
            event.addProperty("event_status", EventsApi.PAST);
            return null;
        });
    }

    /** The login token when it is one of the user's devices. */
    private static String device(JsonObject user, String token) throws StubServer.ApiError {
        for (int i = 0; i < State.devicesOf(user).size(); i++) {
            if (token != null && token.equals(State.str(State.devicesOf(user).get(i).getAsJsonObject(), "login_token"))) {
                return token;
            }
        }
        throw new StubServer.ApiError(BAD_DEVICE);
    }

    private static JsonObject ownEvent(State state, JsonObject user, String identifier) throws StubServer.ApiError {
        for (JsonObject event : state.events.values()) {
            if (identifier != null && identifier.equals(State.str(event, "event_identifier"))
                    && State.str(user, "user_identifier").equals(State.str(event.getAsJsonObject("owner"), "user_identifier"))) {
                return event;
            }
        }
        throw new StubServer.ApiError(EVENT_UNAVAILABLE);
    }
}
