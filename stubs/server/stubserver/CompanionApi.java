/*
 * Part of the replacement server (stubs/): what only the companion login SDK (com.soldatia.companionappsdk)
 * calls. Its other calls (POST /api/v1/user, /user/request-sms, /user/confirm-sms, /device) have the
 * app's paths and reach LoginApi's handlers, whatever host name they were sent to.
 */
package stubserver;

import com.google.gson.JsonObject;

class CompanionApi {

    static void register(StubServer server) {
        // The session user's devices, as {"name","login_token","device_identifier"}.
        server.route("GET", "/api/v1/devices", call -> {
            JsonObject user = call.requireUser();
            State.devicesOf(user);
            return LoginApi.publicView(user).get("devices");
        });
    }
}
