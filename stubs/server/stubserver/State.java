/*
 * Part of the replacement server (stubs/): the state it keeps in memory. Users, events, circles and
 * notifications are kept as JSON objects in the shape the app's parsers read, so each area's *Api
 * class adds the fields it needs. Handlers run with this object locked.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class State {

    /** Users by user_identifier. */
    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** user_identifier by PHPSESSID. */
    public final Map<String, String> sessions = new HashMap<>();
    /** Events by id. */
    public final Map<Integer, JsonObject> events = new LinkedHashMap<>();
    /** Circles of each user, by user_identifier. */
    public final Map<String, List<JsonObject>> circles = new HashMap<>();
    /** Notifications of each user, by user_identifier. */
    public final Map<String, List<JsonObject>> notifications = new HashMap<>();
    /** The SMS codes that were sent, by phone number: what a person would read on the phone. */
    public final Map<String, String> smsSent = new LinkedHashMap<>();
    /** The uploaded replay chunks, joined, by upload folder. */
    public final Map<String, java.io.ByteArrayOutputStream> uploads = new HashMap<>();
    /** The preview.jpeg uploaded into each upload folder, kept apart from its chunks. */
    public final Map<String, byte[]> previews = new HashMap<>();
    private int mNextId = 1;

    synchronized void clear() {
        users.clear();
        sessions.clear();
        events.clear();
        circles.clear();
        notifications.clear();
        smsSent.clear();
        uploads.clear();
        previews.clear();
        mNextId = 1;
    }

    /** A new number for an event, a circle, a notification, a device. */
    public int nextId() {
        return mNextId++;
    }

    public JsonObject userOfSession(String sid) {
        String id = sessions.get(sid);
        return id == null ? null : users.get(id);
    }

    public JsonObject userBySocialId(String socialId) {
        for (JsonObject u : users.values()) {
            if (socialId != null && socialId.equals(str(u, "_socialNetworkUserId"))) {
                return u;
            }
        }
        return null;
    }

    public List<JsonObject> circlesOf(JsonObject user) {
        return circles.computeIfAbsent(str(user, "user_identifier"), k -> new ArrayList<>());
    }

    public List<JsonObject> notificationsOf(JsonObject user) {
        return notifications.computeIfAbsent(str(user, "user_identifier"), k -> new ArrayList<>());
    }

    /** The "devices" array of a user, made on first use. */
    public static JsonArray devicesOf(JsonObject user) {
        if (!user.has("devices")) {
            user.add("devices", new JsonArray());
        }
        return user.getAsJsonArray("devices");
    }

    /** A string member, or null when it is absent or null. */
    public static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
