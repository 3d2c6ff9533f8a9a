/*
 * Part of the replacement server (stubs/): events. Creating, editing and deleting an event (its
 * owner only), the circles that may view it, the guide (past, live and upcoming events that the
 * user may see), older pages of one kind, a user's timeline, an event's upload folder info, and the
 * notifications with their read flags. An event is kept in State.events in the shape the app's
 * parser reads, its owner known by the owner member's user_identifier. A user sees an event that is
 * theirs or that is shared with a circle holding them (by account, Facebook id or phone); the
 * members of a circle newly given an event hear of it as a notification.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class EventsApi {

    public static final int FUTURE = 0;
    public static final int NOW = 1;
    public static final int PAST = 3;
    /** A notification of an event shared with the receiver: shows its owner, opens no video. */
    private static final int NOTIFICATION_NEW_EVENT = 6;
    /** The start_date form the app parses: seconds, no milliseconds, the offset. */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    static void register(StubServer server) {
        State state = server.state;
        server.route("POST", "/api/v1/event", call -> {
            JsonObject user = call.requireUser();
            JsonObject body = call.json();
            boolean local = "true".equals(call.query.get("localRecording"));
            JsonObject event = addEvent(state, user, State.str(body, "eventName"), CirclesApi.startDate(State.str(body, "startDate")),
                    local ? 2 : FUTURE, body.has("viewingCircles") ? body.getAsJsonArray("viewingCircles") : new JsonArray());
            JsonObject content = new JsonObject();
            content.add("event", wire(event));
            return content;
        });
        server.route("PUT", "/api/v1/event", call -> {
            JsonObject body = call.json();
            JsonObject event = ownEvent(state, call.requireUser(), State.str(body, "eventIdentifier"));
            if (body.has("eventName")) {
                event.add("name", body.get("eventName"));
            }
            if (body.has("startDate")) {
                event.addProperty("start_date", date(State.str(body, "startDate")));
            }
            return null;
        });
        server.route("DELETE", "/api/v1/event", call -> {
            JsonObject event = ownEvent(state, call.requireUser(), State.str(call.json(), "eventIdentifier"));
            state.events.remove(event.get("id").getAsInt());
            return null;
        });
        server.route("POST", "/api/v1/event/([^/]+)/circle", call -> {
            JsonObject user = call.requireUser();
            JsonObject event = ownEvent(state, user, call.group(1));
            JsonArray ids = call.json().has("viewingCircles") ? call.json().getAsJsonArray("viewingCircles") : new JsonArray();
            addCircles(state, user, event, ids);
            return null;
        });
        server.route("DELETE", "/api/v1/event/([^/]+)/circle", call -> {
            JsonObject event = ownEvent(state, call.requireUser(), call.group(1));
            JsonArray ids = call.json().has("viewingCircles") ? call.json().getAsJsonArray("viewingCircles") : new JsonArray();
            JsonArray circles = event.getAsJsonArray("circles");
            for (int i = circles.size() - 1; i >= 0; i--) {
                if (ids.contains(circles.get(i).getAsJsonObject().get("id"))) {
                    circles.remove(i);
                }
            }
            return null;
        });
        // How much of the event's video its folder holds, and the size of its preview (0 while there is none);
        // asked by the event's identifier or by its folder's name.
        server.route("GET", "/api/v1/event/([^/]+)/info", call -> {
            call.requireUser();
            JsonObject event = WatchApi.eventOfFolder(state, call.group(1));
            event = event != null ? event : WatchApi.event(state, call.group(1));
            String folder = State.str(event, "uploadFolder");
            JsonObject info = new JsonObject();
            info.addProperty("uploaded-chunks", folder != null && state.uploads.containsKey(folder) ? state.uploads.get(folder).size() : 0);
            info.addProperty("preview.jpeg", state.previews.containsKey(folder) ? state.previews.get(folder).length : 0);
            return info;
        });
        // The guide: the newest page of past events, then the live ones, then the upcoming ones.
        server.route("GET", "/api/v1/events", call -> {
            JsonObject user = call.requireUser();
            JsonArray guide = new JsonArray();
            guide.add(page(visible(state, user, PAST), 0, 10));
            guide.add(page(visible(state, user, NOW), 0, Integer.MAX_VALUE));
            guide.add(page(visible(state, user, FUTURE), 0, Integer.MAX_VALUE));
            return guide;
        });
        server.route("GET", "/api/v1/events/(past|now|future)", call -> {
            JsonObject user = call.requireUser();
            int status = call.group(1).equals("past") ? PAST : call.group(1).equals("now") ? NOW : FUTURE;
            return page(visible(state, user, status), number(call.query.get("offset")), number(call.query.get("limit")));
        });
        server.route("GET", "/api/v1/user/timeline/(\\d+)/(\\d+)", call -> {
            JsonObject user = call.requireUser();
            return timeline(state, user, State.str(user, "user_identifier"), call);
        });
        server.route("GET", "/api/v1/user/([^/]+)/(\\d+)/(\\d+)", call -> {
            JsonObject user = call.requireUser();
            if (!state.users.containsKey(call.group(1))) {
                throw new StubServer.ApiError(16);
            }
            return timeline(state, user, call.group(1), call);
        });
        server.route("GET", "/api/v1/notifications", call -> {
            List<JsonObject> all = new ArrayList<>(state.notificationsOf(call.requireUser()));
            Collections.reverse(all);
            return page(all, number(call.query.get("offset")), number(call.query.get("limit")));
        });
        server.route("POST", "/api/v1/notifications/setRead", call -> {
            JsonElement ids = JsonParser.parseString(call.text());
            for (JsonObject notification : state.notificationsOf(call.requireUser())) {
                if (ids.isJsonArray() && ids.getAsJsonArray().contains(notification.get("id"))) {
                    notification.addProperty("readStatus", true);
                }
            }
            return null;
        });
    }

    /** Keeps a new event of the owner, shared with the circles of the given ids; startDate as date() gives it. */
    public static JsonObject addEvent(State state, JsonObject owner, String name, String startDate, int status, JsonArray circleIds) {
        int id = state.nextId();
        JsonObject event = new JsonObject();
        event.addProperty("id", id);
        event.addProperty("event_identifier", "event" + id);
        event.addProperty("name", name);
        event.addProperty("start_date", startDate);
        event.addProperty("event_status", status);
        event.addProperty("views", 0);
        event.add("owner", member(owner));
        event.add("circles", new JsonArray());
        state.events.put(id, event);
        addCircles(state, owner, event, circleIds);
        return event;
    }

    /** A moment as start_date: seconds, no milliseconds, the offset. */
    public static String date(OffsetDateTime time) {
        return time.format(DATE);
    }

    /** start_date of a moment given in ISO 8601 with an offset (milliseconds allowed). */
    static String date(String isoDate) throws StubServer.ApiError {
        try {
            return date(OffsetDateTime.parse(isoDate));
        } catch (RuntimeException e) {
            throw new StubServer.ApiError(2);
        }
    }

    /** Shares the event with the circles it is not shared with yet, and tells their members. */
    private static void addCircles(State state, JsonObject owner, JsonObject event, JsonArray ids) {
        JsonArray circles = event.getAsJsonArray("circles");
        for (JsonElement id : ids) {
            boolean known = false;
            for (JsonElement circle : circles) {
                known |= circle.getAsJsonObject().get("id").equals(id);
            }
            if (known) {
                continue;
            }
            JsonObject circle = new JsonObject();
            circle.add("id", id);
            circles.add(circle);
            for (JsonObject own : state.circlesOf(owner)) {
                if (own.get("id").equals(id) && own.has("members")) {
                    for (JsonElement m : own.getAsJsonArray("members")) {
                        JsonObject receiver = state.users.get(State.str(m.getAsJsonObject(), "user_identifier"));
                        if (receiver != null && receiver != owner) {
                            JsonObject notification = new JsonObject();
                            notification.addProperty("id", state.nextId());
                            notification.addProperty("message", "shared " + State.str(event, "name") + " with you");
                            notification.addProperty("notificationType", NOTIFICATION_NEW_EVENT);
                            notification.addProperty("sentDate", date(OffsetDateTime.now()));
                            notification.addProperty("readStatus", false);
                            notification.add("eventIdentifier", event.get("event_identifier"));
                            notification.add("owner", event.get("owner"));
                            state.notificationsOf(receiver).add(notification);
                        }
                    }
                }
            }
        }
    }

    /** The owner as the app reads a member. */
    private static JsonObject member(JsonObject user) {
        JsonObject member = new JsonObject();
        String first = State.str(user, "first_name");
        String last = State.str(user, "last_name");
        member.addProperty("first_name", first == null ? "" : first);
        member.addProperty("last_name", last == null ? "" : last);
        member.add("user_identifier", user.get("user_identifier"));
        if (user.has("image_link")) {
            member.add("image_link", user.get("image_link"));
        }
        return member;
    }

    private static JsonObject ownEvent(State state, JsonObject user, String identifier) throws StubServer.ApiError {
        JsonObject event = WatchApi.event(state, identifier == null ? "" : identifier);
        if (!State.str(user, "user_identifier").equals(ownerOf(event))) {
            throw new StubServer.ApiError(17);
        }
        return event;
    }

    private static String ownerOf(JsonObject event) {
        return State.str(event.getAsJsonObject("owner"), "user_identifier");
    }

    /** Whether the user owns the event or is in one of the circles it is shared with. */
    private static boolean canSee(State state, JsonObject user, JsonObject event) {
        JsonObject owner = state.users.get(ownerOf(event));
        if (State.str(user, "user_identifier").equals(ownerOf(event))) {
            return true;
        }
        if (owner == null) {
            return false;
        }
        JsonArray shared = event.getAsJsonArray("circles");
        for (JsonObject circle : CirclesApi.circlesOf(state, owner)) {
            JsonObject ref = new JsonObject();
            ref.add("id", circle.get("id"));
            if (shared.contains(ref)) {
                for (JsonElement m : circle.getAsJsonArray("members")) {
                    JsonObject member = m.getAsJsonObject();
                    String identifier = State.str(member, "identifier");
                    if (State.str(user, "user_identifier").equals(State.str(member, "user_identifier"))
                            || (identifier != null && (identifier.equals(State.str(user, "_socialNetworkUserId"))
                            || LoginApi.hasPhone(user, identifier)))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The events of one status that the user sees, past ones newest first, the others soonest first. */
    static List<JsonObject> visible(State state, JsonObject user, int status) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject event : state.events.values()) {
            if (event.get("event_status").getAsInt() == status && canSee(state, user, event)) {
                result.add(event);
            }
        }
        Comparator<JsonObject> byDate = Comparator.comparing(e -> OffsetDateTime.parse(State.str(e, "start_date")));
        result.sort(status == PAST ? byDate.reversed() : byDate);
        return result;
    }

    /** A user's events, newest first, that the viewer sees, with the count of videos and their views. */
    private static JsonObject timeline(State state, JsonObject viewer, String userIdentifier, StubServer.Call call) {
        List<JsonObject> events = new ArrayList<>();
        int videos = 0;
        int views = 0;
        for (JsonObject event : state.events.values()) {
            if (userIdentifier.equals(ownerOf(event)) && canSee(state, viewer, event)) {
                events.add(event);
                if (event.get("event_status").getAsInt() == PAST) {
                    videos++;
                    views += event.has("views") ? event.get("views").getAsInt() : 0;
                }
            }
        }
        events.sort(Comparator.comparing((JsonObject e) -> OffsetDateTime.parse(State.str(e, "start_date"))).reversed());
        JsonObject timeline = new JsonObject();
        JsonArray page = page(events, number(call.match.group(call.match.groupCount() - 1)), number(call.match.group(call.match.groupCount())));
        for (JsonElement event : page) {
            withDuration(event.getAsJsonObject());
        }
        timeline.add("events", page);
        timeline.addProperty("watches_amount", views);
        timeline.addProperty("events_amount", videos);
        return timeline;
    }

    /** The event as sent: a video whose length is not known yet has "-". */
    static JsonObject withDuration(JsonObject event) {
        if (!event.has("duration")) {
            event.addProperty("duration", "-");
        }
        return event;
    }

    private static int number(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    private static JsonArray page(List<JsonObject> items, int offset, int limit) {
        JsonArray page = new JsonArray();
        for (int i = offset; i < items.size() && i - offset < limit; i++) {
            page.add(wire(items.get(i)));
        }
        return page;
    }

    /** A copy without the server-internal fields. */
    static JsonObject wire(JsonObject object) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                copy.add(e.getKey(), e.getValue());
            }
        }
        return copy;
    }
}
