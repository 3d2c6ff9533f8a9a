/*
 * Part of the replacement server (stubs/): the endpoints of one area of the app.
 */
package stubserver;

class CompanionApi {

    static void register(StubServer server) {
    }
}
