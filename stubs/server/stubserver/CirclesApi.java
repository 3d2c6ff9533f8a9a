/*
 * Part of the replacement server (stubs/): the circles of each user (with the "me" and "facebook"
 * circles every account starts with, "me" being the default), their members, the home screen's
 * updates and the events that the home screen schedules.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CirclesApi {

    /** ISO 8601 in UTC without milliseconds, as the app's parsers read dates. */
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final Pattern RELATIVE = Pattern.compile("\\+\\s*(\\d+)\\s*minutes?");
    /** The circle was not found. */
    private static final int NO_CIRCLE = 9;

    static void register(StubServer server) {
        State s = server.state;
        server.route("GET", "/api/v1/circles", call -> {
            JsonArray result = new JsonArray();
            for (JsonObject circle : circlesOf(s, call.requireUser())) {
                result.add(circle);
            }
            return result;
        });
        server.route("GET", "/api/v1/circle/(\\d+)", call ->
                circleById(s, call.requireUser(), Integer.parseInt(call.group(1))));
        server.route("POST", "/api/v1/circle", call -> {
            JsonObject user = call.requireUser();
            String name = State.str(call.json(), "circleName");
            if (name == null || name.isEmpty()) {
                throw new StubServer.ApiError(-1);
            }
            JsonObject circle = newCircle(s, name, false);
            circlesOf(s, user).add(circle);
            return circle;
        });
        server.route("PUT", "/api/v1/circle", call -> {
            JsonObject user = call.requireUser();
            JsonObject body = call.json();
            JsonObject circle = circleByName(s, user, State.str(body, "circleName"));
            if (body.has("newCircleName") && !body.get("newCircleName").isJsonNull()) {
                circle.addProperty("name", body.get("newCircleName").getAsString());
            }
            if (body.has("newCircleDefault") && body.get("newCircleDefault").getAsBoolean()) {
                for (JsonObject other : circlesOf(s, user)) {
                    other.addProperty("is_default", false);
                }
                circle.addProperty("is_default", true);
            }
            return circle;
        });
        server.route("DELETE", "/api/v1/circle", call -> {
            JsonObject user = call.requireUser();
            JsonObject circle = circleByName(s, user, State.str(call.json(), "circleName"));
            circlesOf(s, user).remove(circle);
            return null;
        });
        server.route("POST", "/api/v1/circle/(\\d+)/contacts", call -> {
            JsonObject circle = circleById(s, call.requireUser(), Integer.parseInt(call.group(1)));
            JsonElement details = call.json().get("contactDetails");
            List<JsonElement> contacts = new ArrayList<>();
            if (details != null && details.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : details.getAsJsonObject().entrySet()) {
                    contacts.add(e.getValue());
                }
            } else if (details != null && details.isJsonArray()) {
                details.getAsJsonArray().forEach(contacts::add);
            }
            JsonArray members = circle.getAsJsonArray("members");
            for (JsonElement e : contacts) {
                JsonObject contact = e.getAsJsonObject();
                String identifier = State.str(contact, "contactIdentifier");
                if (identifier == null || memberWithIdentifier(members, identifier) != null) {
                    continue;
                }
                boolean facebook = "facebook".equalsIgnoreCase(State.str(contact, "contactType"));
                JsonObject member = new JsonObject();
                member.addProperty("id", s.nextId());
                member.addProperty("first_name", orEmpty(State.str(contact, "contactFirstName")));
                member.addProperty("last_name", orEmpty(State.str(contact, "contactLastName")));
                member.addProperty("identifier", identifier);
                member.addProperty("type", facebook ? "facebook" : "phone");
                if (State.str(contact, "imageLink") != null) {
                    member.addProperty("image_link", State.str(contact, "imageLink"));
                }
                JsonObject known = facebook ? s.userBySocialId(identifier) : userByPhone(s, identifier);
                if (known != null) {
                    member.addProperty("user_identifier", State.str(known, "user_identifier"));
                }
                members.add(member);
            }
            return circle;
        });
        server.route("DELETE", "/api/v1/circle/(\\d+)/contacts", call -> {
            JsonObject circle = circleById(s, call.requireUser(), Integer.parseInt(call.group(1)));
            JsonElement details = call.json().get("contactDetails");
            List<Integer> ids = new ArrayList<>();
            if (details != null && details.isJsonArray()) {
                details.getAsJsonArray().forEach(id -> ids.add(id.getAsInt()));
            }
            JsonArray members = circle.getAsJsonArray("members");
            for (int i = members.size() - 1; i >= 0; i--) {
                JsonObject member = members.get(i).getAsJsonObject();
                if (member.has("id") && ids.contains(member.get("id").getAsInt())) {
                    members.remove(i);
                }
            }
            return circle;
        });
        server.route("GET", "/api/v1/user/updates", call -> {
            JsonObject user = call.requireUser();
            Instant now = Instant.now();
            JsonArray air = new JsonArray();
            JsonObject future = null;
            for (JsonObject event : s.events.values()) {
                int status = event.has("event_status") ? event.get("event_status").getAsInt() : 0;
                if (status == 1 && canView(s, event, user)) {
                    air.add(publicCopy(event));
                } else if (status == 0 && isOwner(event, user)) {
                    Instant start = startOf(event);
                    if (start != null && start.isAfter(now) && (future == null || start.isBefore(startOf(future)))) {
                        future = event;
                    }
                }
            }
            int unread = 0;
            for (JsonObject notification : s.notificationsOf(user)) {
                if (!notification.has("readStatus") || !notification.get("readStatus").getAsBoolean()) {
                    unread++;
                }
            }
            JsonObject content = new JsonObject();
            content.add("airEvents", air);
            content.addProperty("newNotifications", unread);
            content.addProperty("dateTimeUTC", iso(now));
            if (future != null) {
                content.add("futureEvent", publicCopy(future));
            }
            return content;
        });
        server.route("POST", "/api/v1/event", call -> {
            JsonObject user = call.requireUser();
            JsonObject body = call.json();
            int id = s.nextId();
            JsonObject event = new JsonObject();
            event.addProperty("id", id);
            event.addProperty("event_identifier", "event" + id);
            event.addProperty("name", orEmpty(State.str(body, "eventName")));
            event.addProperty("start_date", iso(parseStart(State.str(body, "startDate"))));
            event.addProperty("event_status", 0);
            event.addProperty("views", 0);
            event.add("owner", memberOfUser(user));
            JsonArray circles = new JsonArray();
            if (body.has("viewingCircles") && body.get("viewingCircles").isJsonArray()) {
                for (JsonElement circleId : body.getAsJsonArray("viewingCircles")) {
                    JsonObject ref = new JsonObject();
                    ref.addProperty("id", circleId.getAsInt());
                    circles.add(ref);
                }
            }
            event.add("circles", circles);
            s.events.put(id, event);
            JsonObject content = new JsonObject();
            content.add("event", publicCopy(event));
            return content;
        });
    }

    /** The user's circles, made on first use: "me" (holding the user, the default) and "facebook". */
    static List<JsonObject> circlesOf(State s, JsonObject user) {
        List<JsonObject> circles = s.circlesOf(user);
        if (!user.has("_circlesMade")) {
            user.addProperty("_circlesMade", true);
            JsonObject me = newCircle(s, "me", true);
            JsonObject member = memberOfUser(user);
            member.addProperty("id", s.nextId());
            JsonArray numbers = user.has("phone_numbers") ? user.getAsJsonArray("phone_numbers") : new JsonArray();
            String phone = numbers.size() == 0 ? null : State.str(numbers.get(0).getAsJsonObject(), "number");
            member.addProperty("type", phone == null ? "facebook" : "phone");
            member.addProperty("identifier", phone == null ? State.str(user, "_socialNetworkUserId") : phone);
            me.getAsJsonArray("members").add(member);
            circles.add(me);
            circles.add(newCircle(s, "facebook", false));
        }
        return circles;
    }

    /** The user as a member object (owner of an event, member of a circle). */
    static JsonObject memberOfUser(JsonObject user) {
        JsonObject member = new JsonObject();
        member.addProperty("first_name", orEmpty(State.str(user, "first_name")));
        member.addProperty("last_name", orEmpty(State.str(user, "last_name")));
        member.addProperty("user_identifier", State.str(user, "user_identifier"));
        if (State.str(user, "image_link") != null) {
            member.addProperty("image_link", State.str(user, "image_link"));
        }
        return member;
    }

    /**
     * Whether the user may see the event: the owner, or a member (by account, Facebook id or phone)
     * of one of the circles the event is shown to.
     */
    static boolean canView(State s, JsonObject event, JsonObject user) {
        if (isOwner(event, user)) {
            return true;
        }
        JsonObject owner = event.has("owner") ? s.users.get(State.str(event.getAsJsonObject("owner"), "user_identifier")) : null;
        if (owner == null || !event.has("circles")) {
            return false;
        }
        for (JsonElement ref : event.getAsJsonArray("circles")) {
            int circleId = ref.getAsJsonObject().get("id").getAsInt();
            for (JsonObject circle : circlesOf(s, owner)) {
                if (circle.get("id").getAsInt() != circleId) {
                    continue;
                }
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

    static String iso(Instant instant) {
        return ISO.format(instant.truncatedTo(ChronoUnit.SECONDS).atOffset(ZoneOffset.UTC));
    }

    private static boolean isOwner(JsonObject event, JsonObject user) {
        return event.has("owner") && State.str(user, "user_identifier")
                .equals(State.str(event.getAsJsonObject("owner"), "user_identifier"));
    }

    private static Instant startOf(JsonObject event) {
        String date = State.str(event, "start_date");
        return date == null ? null : OffsetDateTime.parse(date).toInstant();
    }

    /** "+N minute" counts from now; anything else is an ISO 8601 date with an offset. */
    private static Instant parseStart(String date) throws StubServer.ApiError {
        if (date == null) {
            return Instant.now();
        }
        Matcher m = RELATIVE.matcher(date.trim().toLowerCase(Locale.ROOT));
        try {
            return m.matches() ? Instant.now().plus(Long.parseLong(m.group(1)), ChronoUnit.MINUTES)
                    : OffsetDateTime.parse(date).toInstant();
        } catch (RuntimeException e) {
            throw new StubServer.ApiError(-1);
        }
    }

    private static JsonObject newCircle(State s, String name, boolean isDefault) {
        JsonObject circle = new JsonObject();
        circle.addProperty("id", s.nextId());
        circle.addProperty("name", name);
        circle.addProperty("is_default", isDefault);
        circle.add("members", new JsonArray());
        return circle;
    }

    private static JsonObject circleById(State s, JsonObject user, int id) throws StubServer.ApiError {
        for (JsonObject circle : circlesOf(s, user)) {
            if (circle.get("id").getAsInt() == id) {
                return circle;
            }
        }
        throw new StubServer.ApiError(NO_CIRCLE);
    }

    private static JsonObject circleByName(State s, JsonObject user, String name) throws StubServer.ApiError {
        for (JsonObject circle : circlesOf(s, user)) {
            if (State.str(circle, "name").equals(name)) {
                return circle;
            }
        }
        throw new StubServer.ApiError(NO_CIRCLE);
    }

    private static JsonObject memberWithIdentifier(JsonArray members, String identifier) {
        for (JsonElement m : members) {
            if (identifier.equals(State.str(m.getAsJsonObject(), "identifier"))) {
                return m.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject userByPhone(State s, String phone) {
        for (JsonObject user : s.users.values()) {
            if (LoginApi.hasPhone(user, phone)) {
                return user;
            }
        }
        return null;
    }

    /** The object without the server's own "_" fields. */
    private static JsonObject publicCopy(JsonObject o) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                copy.add(e.getKey(), e.getValue());
            }
        }
        return copy;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
