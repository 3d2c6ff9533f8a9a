/*
 * Part of the replacement server (stubs/): watching and uploads. An event's info, its links by
 * status (hlsLink while live, mp4Link once an uploaded replay is put to use; each fetch counts a
 * view), reports, the Facebook share (accepted, goes nowhere), removing a device, the replay
 * chunks (kept by upload folder in State.uploads, the event's "uploadFolder") and use-replay, the
 * uploaded replay's file on the media host, the folder's preview.jpeg (kept apart in
 * State.previews) at /en/file/<identifier>/jpeg; and the websocket on port 8443 that keeps the
 * watchers of each event, sends watchersData to everyone on the event when one joins or leaves,
 * and relays a like as watcherLiked.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WatchApi {

    static final String MEDIA = "https://media.example";

    static void register(StubServer server) {
        State state = server.state;
        // Each event has its upload folder, given when first asked for.
        server.route("GET", "/api/v1/event/([^/]+)", call -> {
            call.requireUser();
            JsonObject event = event(state, call.group(1));
            if (!event.has("uploadFolder")) {
                event.addProperty("uploadFolder", "upload" + state.nextId());
            }
            return EventsApi.withDuration(EventsApi.wire(event));
        });
        server.route("GET", "/api/v1/event/([^/]+)/links", call -> {
            call.requireUser();
            JsonObject event = event(state, call.group(1));
            // Fetching the links is how a viewer starts watching: it counts one view.
            event.addProperty("views", event.get("views").getAsInt() + 1);
            JsonObject links = new JsonObject();
            JsonObject own = event.has("links") ? event.getAsJsonObject("links") : new JsonObject();
            for (String key : new String[]{"imageLink", "rtmpLink"}) {
                if (own.has(key)) {
                    links.add(key, own.get(key));
                }
            }
            if (event.has("event_status") && event.get("event_status").getAsInt() == 1) {
                links.addProperty("hlsLink", MEDIA + "/live/" + State.str(event, "event_identifier") + ".m3u8");
            } else if (event.has("_replay")) {
                links.addProperty("mp4Link", MEDIA + "/replay/" + State.str(event, "uploadFolder") + ".mp4");
            }
            return links;
        });
        server.route("POST", "/api/v1/event/([^/]+)/report", call -> {
            JsonObject user = call.requireUser();
            JsonObject event = event(state, call.group(1));
            if (!event.has("_reports")) {
                event.add("_reports", new JsonArray());
            }
            event.getAsJsonArray("_reports").add(State.str(user, "user_identifier"));
            return null;
        });
        server.route("GET", "/api/v1/event/([^/]+)/facebookUpload", call -> {
            call.requireUser();
            event(state, call.group(1));
            return null;
        });
        server.route("DELETE", "/api/v1/device", call -> {
            JsonObject user = call.requireUser();
            String uniqueId = State.str(call.json(), "devicesToRemove");
            JsonArray devices = State.devicesOf(user);
            for (int i = devices.size() - 1; i >= 0; i--) {
                if (uniqueId != null && uniqueId.equals(State.str(devices.get(i).getAsJsonObject(), "device_identifier"))) {
                    devices.remove(i);
                }
            }
            return null;
        });
        // A chunk goes to the folder it names, or else to the user's open upload, made on the first
        // chunk; a part named preview.jpeg is kept apart. The reply tells the folder at the top
        // level, beside the envelope.
        server.route("POST", "/api/v1/event/replay-chunk-file", call -> {
            JsonObject user = call.requireUser();
            String folder = call.query.get("eventUploadFolder");
            if (folder == null) {
                folder = State.str(user, "_openUploadFolder");
                if (folder == null) {
                    folder = "upload" + state.nextId();
                    user.addProperty("_openUploadFolder", folder);
                }
            } else if (!state.uploads.containsKey(folder) && eventOfFolder(state, folder) == null) {
                throw new StubServer.ApiError(16);
            }
            byte[] chunk = filePart(call);
            if (chunk == null) {
                throw new StubServer.ApiError(9);
            }
            if (filePartNamed(call, "preview.jpeg")) {
                state.previews.put(folder, chunk);
            } else {
                state.uploads.computeIfAbsent(folder, k -> new ByteArrayOutputStream()).write(chunk, 0, chunk.length);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("error", false);
            reply.add("content", null);
            JsonObject event = new JsonObject();
            event.addProperty("uploadFolder", folder);
            reply.add("event", event);
            return new StubServer.Raw("text/html", reply.toString().getBytes(StandardCharsets.UTF_8));
        });
        // The event takes its own folder's chunks, or else the user's open upload.
        server.route("POST", "/api/v1/event/([^/]+)/use-replay", call -> {
            JsonObject user = call.requireUser();
            JsonObject event = event(state, call.group(1));
            String folder = State.str(event, "uploadFolder");
            if (folder == null || !state.uploads.containsKey(folder)) {
                folder = State.str(user, "_openUploadFolder");
            }
            if (folder == null || !state.uploads.containsKey(folder)) {
                throw new StubServer.ApiError(9);
            }
            user.remove("_openUploadFolder");
            event.addProperty("uploadFolder", folder);
            event.addProperty("_replay", true);
            return null;
        });
        server.route("GET", "/replay/([^/]+)\\.mp4", call -> {
            ByteArrayOutputStream file = state.uploads.get(call.group(1));
            if (file == null) {
                throw new StubServer.ApiError(16);
            }
            return new StubServer.Raw("video/mp4", file.toByteArray());
        });
        // An event's preview, from its upload folder; 404 while there is none.
        server.route("GET", "/en/file/([^/]+)/jpeg", call -> {
            byte[] preview = null;
            for (JsonObject event : state.events.values()) {
                if (call.group(1).equals(State.str(event, "event_identifier"))) {
                    preview = state.previews.get(State.str(event, "uploadFolder"));
                }
            }
            return preview == null ? new StubServer.Raw(404, "text/plain", new byte[0]) : new StubServer.Raw("image/jpeg", preview);
        });
        server.watchers = new Watchers(server);
        server.watchers.start();
    }

    /** The event whose event_identifier is the given one; error 16 (unavailable) when none. */
    static JsonObject event(State state, String identifier) throws StubServer.ApiError {
        for (JsonObject event : state.events.values()) {
            if (identifier.equals(State.str(event, "event_identifier"))) {
                return event;
            }
        }
        throw new StubServer.ApiError(16);
    }

    static JsonObject eventOfFolder(State state, String folder) {
        for (JsonObject event : state.events.values()) {
            if (folder.equals(State.str(event, "uploadFolder"))) {
                return event;
            }
        }
        return null;
    }

    /** The bytes of the multipart part named fileUpload, or null. */
    private static byte[] filePart(StubServer.Call call) {
        String type = call.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        byte[] body = call.body;
        byte[] boundary = ("\r\n--" + type.substring(at + 9).split(";")[0].replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int name = indexOf(body, "name=\"fileUpload\"".getBytes(StandardCharsets.ISO_8859_1), 0);
        int start = name < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), name);
        int end = start < 0 ? -1 : indexOf(body, boundary, start + 4);
        if (end < 0) {
            return null;
        }
        byte[] part = new byte[end - start - 4];
        System.arraycopy(body, start + 4, part, 0, part.length);
        return part;
    }

    /** Whether the part named fileUpload carries the given file name. */
    private static boolean filePartNamed(StubServer.Call call, String fileName) {
        int name = indexOf(call.body, "name=\"fileUpload\"".getBytes(StandardCharsets.ISO_8859_1), 0);
        int start = name < 0 ? -1 : indexOf(call.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), name);
        return start >= 0 && new String(call.body, name, start - name, StandardCharsets.ISO_8859_1).contains("filename=\"" + fileName + "\"");
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * The viewer-list websocket. A connection names its event and user in its first frame
     * (eventWatch for a watcher, eventStartStream for the broadcaster, who sees the list without
     * being on it); a like (eventWatcherLike) goes to everyone on the event.
     */
    static class Watchers extends WebSocketServer {
        private final StubServer mServer;
        /** The connections of each event, in the order they joined. */
        private final Map<String, List<WebSocket>> mEvents = new HashMap<>();

        Watchers(StubServer server) {
            super(address());
            mServer = server;
            setReuseAddr(true);
            setWebSocketFactory(new DefaultSSLWebSocketServerFactory(server.sslContext()));
        }

        private static InetSocketAddress address() {
            try {
                return new InetSocketAddress(InetAddress.getByName(StubServer.HOST), 8443);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public synchronized void onMessage(WebSocket conn, String message) {
            JsonObject frame = JsonParser.parseString(message).getAsJsonObject();
            String eventId = State.str(frame, "eventId");
            String action = State.str(frame, "message");
            if (eventId == null || action == null) {
                return;
            }
            if (action.equals("eventWatcherLike")) {
                JsonObject liked = new JsonObject();
                liked.addProperty("identifier", State.str(frame, "userId"));
                JsonObject reply = new JsonObject();
                reply.add("watcherLiked", liked);
                send(eventId, reply);
            } else if (conn.getAttachment() == null) {
                conn.setAttachment(new Viewer(eventId, action.equals("eventWatch") ? watcher(State.str(frame, "userId")) : null));
                mEvents.computeIfAbsent(eventId, k -> new ArrayList<>()).add(conn);
                sendWatchers(eventId);
            }
        }

        @Override
        public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Viewer viewer = conn.getAttachment();
            if (viewer != null && mEvents.containsKey(viewer.eventId) && mEvents.get(viewer.eventId).remove(conn)) {
                sendWatchers(viewer.eventId);
            }
        }

        /**
         * A watcher leaves once it starts the closing handshake: over TLS, onClose does not always
         * follow here.
         */
        @Override
        public void onClosing(WebSocket conn, int code, String reason, boolean remote) {
            onClose(conn, code, reason, remote);
        }

        /** Closes and forgets every connection. */
        synchronized void reset() {
            List<WebSocket> all = new ArrayList<>();
            for (List<WebSocket> conns : mEvents.values()) {
                all.addAll(conns);
            }
            mEvents.clear();
            for (WebSocket c : all) {
                c.close();
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
        }

        @Override
        public void onStart() {
        }

        /** A watcher as the list shows it; one that the server does not know goes without a name. */
        private JsonObject watcher(String userId) {
            JsonObject watcher = new JsonObject();
            synchronized (mServer.state) {
                JsonObject user = userId == null ? null : mServer.state.users.get(userId);
                if (user != null) {
                    watcher.addProperty("identifier", userId);
                    String first = State.str(user, "first_name");
                    String last = State.str(user, "last_name");
                    watcher.addProperty("name", ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim());
                    String image = State.str(user, "image_link");
                    watcher.addProperty("imageLink", image != null ? image
                            : "https://graph.facebook.com/" + State.str(user, "_socialNetworkUserId") + "/picture?type=square");
                }
            }
            return watcher;
        }

        private void sendWatchers(String eventId) {
            JsonArray watchers = new JsonArray();
            for (WebSocket c : mEvents.get(eventId)) {
                Viewer viewer = c.getAttachment();
                if (viewer.watcher != null) {
                    watchers.add(viewer.watcher);
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("eventId", eventId);
            reply.add("watchersData", watchers);
            send(eventId, reply);
        }

        private void send(String eventId, JsonObject reply) {
            List<WebSocket> conns = mEvents.get(eventId);
            for (WebSocket c : conns == null ? new ArrayList<WebSocket>() : conns) {
                if (c.isOpen()) {
                    c.send(reply.toString());
                }
            }
        }
    }

    private static class Viewer {
        final String eventId;
        final JsonObject watcher;

        Viewer(String eventId, JsonObject watcher) {
            this.eventId = eventId;
            this.watcher = watcher;
        }
    }
}
