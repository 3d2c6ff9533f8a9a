/*
 * Part of the replacement server (stubs/): the circles of each user (with the "me" and "facebook"
 * circles every account starts with, "me" being the default) and their members, and the home
 * screen's updates: the live events the user may watch, the unread notifications and the user's
 * next upcoming event (events are EventsApi's).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CirclesApi {

    private static final Pattern RELATIVE = Pattern.compile("\\+(\\d+) minutes?");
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
            OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
            JsonArray air = new JsonArray();
            for (JsonObject event : EventsApi.visible(s, user, EventsApi.NOW)) {
                air.add(EventsApi.wire(event));
            }
            int unread = 0;
            for (JsonObject notification : s.notificationsOf(user)) {
                if (!notification.get("readStatus").getAsBoolean()) {
                    unread++;
                }
            }
            JsonObject content = new JsonObject();
            content.add("airEvents", air);
            content.addProperty("newNotifications", unread);
            content.addProperty("dateTimeUTC", EventsApi.date(now));
            // The user's own next upcoming event, soonest first.
            for (JsonObject event : EventsApi.visible(s, user, EventsApi.FUTURE)) {
                if (State.str(user, "user_identifier").equals(State.str(event.getAsJsonObject("owner"), "user_identifier"))
                        && OffsetDateTime.parse(State.str(event, "start_date")).isAfter(now)) {
                    content.add("futureEvent", EventsApi.wire(event));
                    break;
                }
            }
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

    /** The user as a circle member. */
    private static JsonObject memberOfUser(JsonObject user) {
        JsonObject member = new JsonObject();
        member.addProperty("first_name", orEmpty(State.str(user, "first_name")));
        member.addProperty("last_name", orEmpty(State.str(user, "last_name")));
        member.addProperty("user_identifier", State.str(user, "user_identifier"));
        return member;
    }

    /** The start_date of an event: the home screen sends "+N minute", counted from now; others ISO 8601. */
    static String startDate(String date) throws StubServer.ApiError {
        Matcher m = date == null ? null : RELATIVE.matcher(date.trim());
        return m != null && m.matches()
                ? EventsApi.date(OffsetDateTime.now(ZoneOffset.UTC).plusMinutes(Long.parseLong(m.group(1))))
                : EventsApi.date(date);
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

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
