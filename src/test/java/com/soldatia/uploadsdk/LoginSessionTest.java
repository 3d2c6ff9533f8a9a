/*
 * Checks that a social sign-in made through the app's authentication task starts a server session
 * that both the app's next request and the upload SDK reuse. The stub server is reset first, each
 * task runs through TestSupport.run, and its ResultSuccess content is read. The session id is
 * taken from the cookie held by the companion SDK's CookieManager and looked up in the server's
 * session map; a chunk upload then succeeds with it and fails once the map is cleared.
 */
package com.soldatia.uploadsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.soldatia.companionappsdk.LiveLifeHttpClientSingleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubserver.StubServer;
import uk.co.ee.soldatia.TestSupport;
import uk.co.ee.soldatia.async_tasks.auth_tasks.AuthenticationTask;
import uk.co.ee.soldatia.async_tasks.FetchMyUserTask;
import uk.co.ee.soldatia.models.UserData;
import uk.co.ee.soldatia.models.task_params.AuthParams;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;

@RunWith(RobolectricTestRunner.class)
public class LoginSessionTest {

    private StubServer mServer;

    @Before
    public void setUp() {
        mServer = StubServer.start();
        mServer.reset();
    }

    @Test
    public void signInGivesTheUserAndASessionThatLaterCallsAndTheUploadSdkCarry() {
        AuthParams params = new AuthParams("fb-42", "Facebook");
        params.setSocNetwAccessToken("token-42");
        Object auth = TestSupport.run(new AuthenticationTask(null, params));
        // A new social user comes back needing account confirmation.
        assertEquals(Arrays.asList("mustConfirmAccount"), ((ResultSuccess) auth).getContent());
        JsonObject user = mServer.state.userBySocialId("fb-42");

        // The next GET /api/v1/user carries the session: it answers this user.
        UserData me = (UserData) ((ResultSuccess) TestSupport.run(new FetchMyUserTask(null))).getContent();
        assertEquals(user.get("user_identifier").getAsString(), me.getUserIdentifier());

        // The upload SDK sends the cookie the app's RequestManager stored, and the server knows its user.
        String cookie = com.soldatia.companionappsdk.CookieManager.getInstance().getPhpSessIdCookie();
        // The cookie is a name=value pair, so the session id is whatever follows the prefix.
        String sid = cookie.substring("PHPSESSID=".length());
        assertEquals(user.get("user_identifier").getAsString(), mServer.state.sessions.get(sid));
        String reply = new RequestManager(LiveLifeHttpClientSingleton.getInstance()).uploadChunk(new byte[]{1, 2, 3},
                "https://prod.uploadservice.example/api/v1/event/replay-chunk-file", "replay.mp4").second;
        assertTrue(reply, reply.contains("\"error\":false"));
        // The accepted chunk leaves this marker on the stored user, tying the upload to the
        // login's user.
        assertTrue(user.has("_openUploadFolder"));

        // Without a valid session the server refuses, so the chunk above was accepted for the login's user.
        mServer.state.sessions.clear();
        reply = new RequestManager(LiveLifeHttpClientSingleton.getInstance()).uploadChunk(new byte[]{1},
                "https://prod.uploadservice.example/api/v1/event/replay-chunk-file", "replay.mp4").second;
        assertFalse(reply.contains("\"error\":false"));
    }
}
