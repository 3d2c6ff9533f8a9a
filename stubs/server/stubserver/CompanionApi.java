/*
 * Part of the replacement server (stubs/): what only the companion login SDK (com.soldatia.companionappsdk)
 * calls. Its other calls (POST /api/v1/user, /user/request-sms, /user/confirm-sms, /device) have the
 * app's paths and reach LoginApi's handlers, whatever host name they were sent to.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

class CompanionApi {

    static void register(StubServer server) {
        // The session user's devices, as {"name","login_token","device_identifier"}, without the
        // server's own "_" fields.
        server.route("GET", "/api/v1/devices", call -> {
            JsonArray devices = new JsonArray();
            for (JsonElement e : State.devicesOf(call.requireUser())) {
                JsonObject device = new JsonObject();
                for (Map.Entry<String, JsonElement> field : e.getAsJsonObject().entrySet()) {
                    if (!field.getKey().startsWith("_")) {
                        device.add(field.getKey(), field.getValue());
                    }
                }
                devices.add(device);
            }
            return devices;
        });
    }
}
