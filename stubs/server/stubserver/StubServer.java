/*
 * Replacement server (a stand-in for the backend, the companion service and the upload host).
 * It answers every host name in stubs/hosts on 127.0.0.1:443 over HTTPS with the certificate that
 * stubs/make-keystore.sh makes at build time, keeps its state in memory, and wraps every JSON reply
 * in the envelope the clients read: {"error":false,"content":...} or {"error":true,"errorId":N}.
 * Each area registers its endpoints from its own *Api class.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static final String PASSWORD = "changeit";
    /** The server listens on the address that stubs/hosts gives this name (127.0.0.1). */
    public static final String HOST = "www.backend.example";
    private static StubServer sInstance;

    public final State state = new State();
    public final Gson gson = new Gson();
    private final List<Route> mRoutes = new ArrayList<>();
    private final List<String> mLog = new ArrayList<>();
    private final Set<String> mHosts = new LinkedHashSet<>();
    private HttpsServer mServer;
    private SSLContext mSslContext;
    /** The viewer-list websocket, which WatchApi starts. */
    WatchApi.Watchers watchers;

    /** Starts the server once for this class loader and returns it. */
    public static synchronized StubServer start() {
        if (sInstance == null) {
            StubServer server = new StubServer();
            try {
                server.listen();
            } catch (Exception e) {
                throw new IllegalStateException("replacement server did not start", e);
            }
            sInstance = server;
        }
        return sInstance;
    }

    public static synchronized StubServer get() {
        return start();
    }

    /** Forgets all users, sessions, circles, events, websocket connections and the rest, as a new server would. */
    public void reset() {
        state.clear();
        watchers.reset();
        synchronized (mLog) {
            mLog.clear();
            mHosts.clear();
        }
    }

    /** Lines "METHOD /path" of every request received since the last reset. */
    public List<String> requests() {
        synchronized (mLog) {
            return new ArrayList<>(mLog);
        }
    }

    /** The host names (Host header) that the requests since the last reset were sent to. */
    public Set<String> hosts() {
        synchronized (mLog) {
            return new LinkedHashSet<>(mHosts);
        }
    }

    public SSLContext sslContext() {
        return mSslContext;
    }

    private void listen() throws Exception {
        String store = System.getProperty("stub.keystore", "target/stub-server.jks");
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        mSslContext = SSLContext.getInstance("TLS");
        mSslContext.init(kmf.getKeyManagers(), null, null);

        LoginApi.register(this);
        CirclesApi.register(this);
        EventsApi.register(this);
        WatchApi.register(this);
        ShootingApi.register(this);
        CompanionApi.register(this);

        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 50);
        mServer.setHttpsConfigurator(new HttpsConfigurator(mSslContext));
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        mServer.start();
    }

    /** Adds an endpoint: method ("GET", "POST", "PUT", "DELETE") and a regular expression over the path. */
    public void route(String method, String pathRegex, Handler handler) {
        mRoutes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    private void handle(HttpExchange ex) throws IOException {
        Call call = new Call(this, ex);
        synchronized (mLog) {
            mLog.add(call.method + " " + call.path);
            mHosts.add(call.host);
        }
        Object content;
        try {
            Route route = null;
            for (Route r : mRoutes) {
                if (r.method.equals(call.method)) {
                    Matcher m = r.pattern.matcher(call.path);
                    if (m.matches()) {
                        call.match = m;
                        route = r;
                        break;
                    }
                }
            }
            if (route == null) {
                send(ex, 404, "text/plain", ("no route " + call.method + " " + call.path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            synchronized (state) {
                content = route.handler.handle(call);
            }
        } catch (ApiError e) {
            JsonObject reply = new JsonObject();
            reply.addProperty("error", true);
            reply.addProperty("errorId", e.errorId);
            send(ex, 200, "text/html", reply.toString().getBytes(StandardCharsets.UTF_8));
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (content instanceof Raw) {
            Raw raw = (Raw) content;
            send(ex, raw.status, raw.contentType, raw.bytes);
            return;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("error", false);
        reply.add("content", content == null ? JsonNull.INSTANCE
                : content instanceof JsonElement ? (JsonElement) content : gson.toJsonTree(content));
        send(ex, 200, "text/html", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** An endpoint. Returns the reply's content, or a Raw body, or throws ApiError for an error reply. */
    public interface Handler {
        Object handle(Call call) throws ApiError;
    }

    /** An error reply {"error":true,"errorId":N}. */
    public static class ApiError extends Exception {
        public final int errorId;

        public ApiError(int errorId) {
            super("errorId " + errorId);
            this.errorId = errorId;
        }
    }

    /** A reply sent as it is, outside the envelope (a page, a file), with status 200 unless given. */
    public static class Raw {
        final int status;
        final String contentType;
        final byte[] bytes;

        public Raw(String contentType, byte[] bytes) {
            this(200, contentType, bytes);
        }

        public Raw(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    /** One request: its method, path, query, body and the session's user. */
    public static class Call {
        public final String method;
        public final String path;
        public final String host;
        public final Map<String, String> query = new HashMap<>();
        public final byte[] body;
        public Matcher match;
        private final StubServer mServer;
        private final HttpExchange mExchange;

        Call(StubServer server, HttpExchange ex) throws IOException {
            mServer = server;
            mExchange = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "");
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            InputStream in = ex.getRequestBody();
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            body = out.toByteArray();
        }

        /** The n-th group of the route's pattern. */
        public String group(int n) {
            return match.group(n);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object; an empty or non-object body gives an empty object. */
        public JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(text());
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        public String header(String name) {
            return mExchange.getRequestHeaders().getFirst(name);
        }

        /** The value of the PHPSESSID cookie that the request carries, or null. */
        public String sessionId() {
            List<String> cookies = mExchange.getRequestHeaders().get("Cookie");
            if (cookies == null) {
                return null;
            }
            for (String header : cookies) {
                for (String part : header.split(";")) {
                    String p = part.trim();
                    if (p.startsWith("PHPSESSID=")) {
                        return p.substring("PHPSESSID=".length());
                    }
                }
            }
            return null;
        }

        /** The user of this request's session, or null. */
        public JsonObject user() {
            String sid = sessionId();
            return sid == null ? null : mServer.state.userOfSession(sid);
        }

        /** The user of this request's session; a request with no session gets error 4 (log in again). */
        public JsonObject requireUser() throws ApiError {
            JsonObject user = user();
            if (user == null) {
                throw new ApiError(4);
            }
            return user;
        }

        /** Opens a new session for the user and sets its PHPSESSID cookie on the reply. */
        public void startSession(JsonObject user) {
            String sid = UUID.randomUUID().toString().replace("-", "");
            mServer.state.sessions.put(sid, State.str(user, "user_identifier"));
            mExchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
        }
    }
}
