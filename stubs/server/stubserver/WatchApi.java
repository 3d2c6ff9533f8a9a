/*
 * Part of the replacement server (stubs/): the endpoints of one area of the app.
 */
package stubserver;

class WatchApi {

    static void register(StubServer server) {
    }
}
