/*
 * Part of the replacement server (stubs/): sign-in, the phone confirmation by SMS, the user, the
 * country codes, the terms page and this user's devices. A user is made at the first sign-in of a
 * Facebook id; the session cookie is set on that reply. A phone number counts as confirmed once it
 * stands in the user's "phone_numbers". The SMS the server would send is kept in State.smsSent
 * (and logged), where a run reads the code. The companion SDK's calls reach these same handlers.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;

class LoginApi {

    /** The length of a stream, in seconds, that a new user may shoot. */
    static final int STREAM_LENGTH = 600;

    private static final String[][] COUNTRIES = {
            {"France", "+33"}, {"Germany", "+49"}, {"Ireland", "+353"}, {"Italy", "+39"},
            {"Spain", "+34"}, {"United Kingdom", "+44"}, {"United States", "+1"}};

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer server) {
        server.route("POST", "/api/v1/user", call -> signIn(server.state, call, call.json()));
        server.route("GET", "/api/v1/user", call -> publicView(call.requireUser()));
        server.route("PUT", "/api/v1/user", call -> {
            JsonObject user = call.requireUser();
            JsonObject body = call.json();
            if (body.has("tacConfirmed")) {
                user.addProperty("tac_confirmed", body.get("tacConfirmed").getAsBoolean());
            }
            return publicView(user);
        });
        server.route("POST", "/api/v1/user/request-sms",
                call -> requestSms(server.state, call.requireUser(), State.str(call.json(), "phoneNumber")));
        server.route("POST", "/api/v1/user/confirm-sms", call -> {
            JsonObject body = call.json();
            return confirmSms(server.state, call.requireUser(), State.str(body, "phoneNumber"),
                    State.str(body, "confirmationCode"));
        });
        server.route("GET", "/api/v1/country-codes", call -> {
            JsonArray countries = new JsonArray();
            for (String[] c : COUNTRIES) {
                JsonObject country = new JsonObject();
                country.addProperty("country", c[0]);
                country.addProperty("code", c[1]);
                countries.add(country);
            }
            return countries;
        });
        server.route("GET", "/api/v1/terms-and-conditions", call -> new StubServer.Raw("text/html; charset=utf-8",
                ("<html><body><h2>Terms of use</h2><p>Language: " + call.query.getOrDefault("locale", "en")
                        + "</p><p>You stream only what you have the right to film, and you answer for what you"
                        + " share with your circles.</p></body></html>").getBytes(StandardCharsets.UTF_8)));
        server.route("POST", "/api/v1/device", call -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("deviceLoginToken", State.str(putDevice(call.requireUser(), call.json()), "login_token"));
            return reply;
        });
        server.route("PUT", "/api/v1/device", call -> {
            putDevice(call.requireUser(), call.json());
            return null;
        });
    }

    /**
     * POST /user: finds the user of the Facebook id, or makes one, and opens a session for it. The
     * reply asks for the phone confirmation until a number is confirmed.
     */
    static JsonObject signIn(State state, StubServer.Call call, JsonObject body) throws StubServer.ApiError {
        String socialId = State.str(body, "socialNetworkUserId");
        if (socialId == null || State.str(body, "accessToken") == null) {
            throw new StubServer.ApiError(5);
        }
        JsonObject user = state.userBySocialId(socialId);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("user_identifier", "user-" + state.nextId());
            user.addProperty("_socialNetworkUserId", socialId);
            user.addProperty("stream_length", STREAM_LENGTH);
            user.add("devices", new JsonArray());
            state.users.put(State.str(user, "user_identifier"), user);
        }
        call.startSession(user);
        JsonObject reply = new JsonObject();
        reply.addProperty("mustConfirmAccount", !isConfirmed(user));
        reply.add("user", publicView(user));
        return reply;
    }

    /** Issues a new code for the number and keeps it as the SMS sent to it. */
    static JsonElement requestSms(State state, JsonObject user, String phone) throws StubServer.ApiError {
        if (phone == null || !phone.matches("\\+?\\d{6,15}")) {
            throw new StubServer.ApiError(23);
        }
        for (JsonObject other : state.users.values()) {
            if (other != user && hasPhone(other, phone)) {
                throw new StubServer.ApiError(24);
            }
        }
        String code = String.format("%04d", RANDOM.nextInt(10000));
        state.smsSent.put(phone, code);
        System.out.println("[stub server] SMS to " + phone + ": Your Soldatia code is " + code);
        return null;
    }

    /** Accepts only the code last sent to the number, and adds the number to the user. */
    static JsonElement confirmSms(State state, JsonObject user, String phone, String code) throws StubServer.ApiError {
        String sent = phone == null ? null : state.smsSent.get(phone);
        if (sent == null) {
            throw new StubServer.ApiError(27);
        }
        if (!sent.equals(code)) {
            throw new StubServer.ApiError(26);
        }
        if (!hasPhone(user, phone)) {
            JsonObject number = new JsonObject();
            number.addProperty("number", phone);
            if (!user.has("phone_numbers")) {
                user.add("phone_numbers", new JsonArray());
            }
            user.getAsJsonArray("phone_numbers").add(number);
        }
        return null;
    }

    /**
     * Adds the device of the body to the user's devices, or updates the one with the same
     * identifier, and gives it a login token when it has none yet.
     */
    static JsonObject putDevice(JsonObject user, JsonObject body) {
        String id = State.str(body, "deviceUniqueIdentifier");
        JsonObject device = null;
        for (JsonElement e : State.devicesOf(user)) {
            if (id != null && id.equals(State.str(e.getAsJsonObject(), "device_identifier"))) {
                device = e.getAsJsonObject();
            }
        }
        if (device == null) {
            device = new JsonObject();
            device.addProperty("device_identifier", id);
            device.addProperty("login_token", UUID.randomUUID().toString());
            State.devicesOf(user).add(device);
        }
        device.addProperty("name", State.str(body, "deviceName"));
        for (String field : new String[]{"platform", "client_version", "pushId"}) {
            if (body.has(field)) {
                device.add("_" + field, body.get(field));
            }
        }
        return device;
    }

    static boolean isConfirmed(JsonObject user) {
        return user.has("phone_numbers") && user.getAsJsonArray("phone_numbers").size() > 0;
    }

    static boolean hasPhone(JsonObject user, String phone) {
        if (user.has("phone_numbers")) {
            for (JsonElement e : user.getAsJsonArray("phone_numbers")) {
                if (phone.equals(State.str(e.getAsJsonObject(), "number"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The user as the app reads it: every field but the server's own "_" ones, at any depth. */
    static JsonObject publicView(JsonObject user) {
        JsonObject view = new JsonObject();
        for (Map.Entry<String, JsonElement> field : user.entrySet()) {
            if (!field.getKey().startsWith("_")) {
                view.add(field.getKey(), withoutInternal(field.getValue()));
            }
        }
        return view;
    }

    private static JsonElement withoutInternal(JsonElement e) {
        if (e.isJsonObject()) {
            return publicView(e.getAsJsonObject());
        }
        if (e.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) {
                copy.add(withoutInternal(item));
            }
            return copy;
        }
        return e;
    }
}
