/*
 * Part of the replacement server (stubs/): the endpoints of one area of the app.
 */
package stubserver;

class LoginApi {

    static void register(StubServer server) {
    }
}
