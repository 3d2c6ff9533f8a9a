/*
 * Runs the replay, live-stream, upload, viewer-list and camera-list screens under Robolectric
 * against StubServer, whose state the tests seed and read. setUp stores two users in the server
 * and marks the phone logged in with no token, so each screen first restores the user. It also
 * installs a media-info provider that records every DataSource a player is given; tests count and
 * compare these to know which links played and how many players were built. Helpers add events
 * through EventsApi, launch ReplayActivity with an event's identifier and status, fire surface
 * callbacks and inject player errors by reflection. tearDown clears the static device manager on
 * BaseSoldatiaActivity so it does not carry into the next test.
 */
package uk.co.ee.soldatia.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import com.soldatia.uploadsdk.TaskUpload;

import stubserver.EventsApi;
import stubserver.State;
import stubserver.StubServer;
import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.TestSupport;
import uk.co.ee.soldatia.async_tasks.event_tasks.FetchEventContentsTask;
import uk.co.ee.soldatia.helpers.SharedPrefs;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.helpers.watchers_check.WatchersCheckParams;
import uk.co.ee.soldatia.helpers.watchers_check.WatchersCheckerCallback;
import uk.co.ee.soldatia.helpers.watchers_check.WatchersCheckerImpl;
import uk.co.ee.soldatia.models.data.CurrentUserModel;
import uk.co.ee.soldatia.models.DeviceModel;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;
import uk.co.ee.soldatia.services.UploadService;

/**
 * Watching replays and live streams, the cameras in settings, through the real screens against
 * the replacement server. Each test starts as the app does after a login: the phone's Facebook
 * account is a user with a confirmed number, and the screen restores it (sign-in, user, device).
 */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    private StubServer mServer;
    /**
     * Live objects held in the server's user map; adding devices or properties to them changes
     * what the server returns.
     */
    private JsonObject mMe;
    private JsonObject mFriend;
    /**
     * Every source handed to a player, in order; its size counts players that were given a link.
     */
    private final List<DataSource> mPlayed = new ArrayList<>();

    @Before
    public void setUp() {
        mServer = StubServer.start();
        mServer.reset();
        mMe = user("me", "100000000000001");
        mFriend = user("friend", "100000000000002");
        // Only the friend has a first name set.
        mFriend.addProperty("first_name", "Fran");
        SharedPrefs.putLoggedIn(true);
        // No token in memory, so each screen restores the user through sign-in, user and device
        // calls.
        CurrentUserModel.getInstance().setFacebookAccessToken(null);
        TestSupport.phone("phone");
        // Every source is reported as 60000 ms long with no preparation delay, so players become
        // ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            mPlayed.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
    }

    @After
    public void tearDown() {
        // The device manager is static and would otherwise survive into the next test.
        ReflectionHelpers.setStaticField(BaseSoldatiaActivity.class, "sDeviceManager", null);
    }

    @Test
    public void replayPlaysItsMp4LinkAndAReportReturnsItsIdentifier() {
        JsonObject event = event(mFriend, EventsApi.PAST);
        // The upload folder, the replay flag and an upload buffer in the server give the event the
        // mp4 link the assertion below expects.
        event.addProperty("uploadFolder", "folder-r");
        event.addProperty("_replay", true);
        mServer.state.uploads.put("folder-r", new ByteArrayOutputStream());
        ReplayActivity activity = replay(event).get();
        TestSupport.waitFor("playing", activity::isPlaying);
        // Compares the most recent source, as more than one may have been recorded.
        assertEquals(DataSource.toDataSource("https://media.example/replay/folder-r.mp4"), mPlayed.get(mPlayed.size() - 1));

        activity.findViewById(R.id.ar_iv_report).performClick();
        TestSupport.waitFor("the confirm popup", () -> activity.findViewById(R.id.fcp_tv_ok) != null);
        activity.findViewById(R.id.fcp_tv_ok).performClick();
        TestSupport.waitFor("the report", activity::isFinishing);
        // A confirmed report finishes the screen with the event's identifier as its result, shows
        // the reported toast and lists the reporter "me" in the server's _reports.
        assertEquals(id(event), shadowOf(activity).getResultIntent().getStringExtra("identifier"));
        assertEquals(activity.getString(R.string.reported), ShadowToast.getTextOfLatestToast());
        assertEquals("me", event.getAsJsonArray("_reports").get(0).getAsString());
    }

    @Test
    public void aReplayWithNoLinkAndNoLocalFileSaysTheVideoComesSoon() {
        ReplayActivity activity = replay(event(mFriend, EventsApi.PAST)).get();
        TestSupport.waitFor("the message", activity::isFinishing);
        assertEquals(activity.getString(R.string.video_soon), ShadowToast.getTextOfLatestToast());
        // With no link and no local file, no player is ever given a source.
        assertTrue(mPlayed.isEmpty());
    }

    @Test
    public void aSecondWatcherShowsTwoViewersAndALikeReachesTheOther() throws Exception {
        JsonObject event = event(mFriend, EventsApi.NOW);
        ActivityController<ReplayActivity> controller = replay(event);
        ReplayActivity activity = controller.get();
        TextView count = (TextView) activity.findViewById(R.id.watchers_count);
        // The count reads 1 while only this screen's own user watches.
        TestSupport.waitFor("the live stream", () -> activity.isPlaying() && "1".equals(count.getText().toString()));
        assertEquals(DataSource.toDataSource("https://media.example/live/" + id(event) + ".m3u8"), mPlayed.get(0));

        final List<String> likes = new ArrayList<>();
        // A second connection joins the viewer list as friend; likes collects the identifiers of
        // users whose likes reach it.
        WatchersCheckerImpl other = TestSupport.watcher(id(event), "friend", likes);
        ViewGroup circles = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.watchers_scroll_layout)).getChildAt(0);
        TestSupport.waitFor("two viewers", () -> "2".equals(count.getText().toString()) && circles.getChildCount() == 2);
        // The screen's own user comes first, so the friend is the second circle.
        assertEquals("friend", circles.getChildAt(1).getTag());

        // Tapping the video sends a like; the list is read under its lock because the watcher's
        // callback adds to it.
        activity.findViewById(R.id.ar_video_surface).performClick();
        TestSupport.waitFor("the like", () -> {
            synchronized (likes) {
                return likes.contains("me");
            }
        });
        other.disconnect();
        TestSupport.waitFor("one viewer again", () -> "1".equals(count.getText().toString()));

        // Two join while the screen is left; back on it, all three are shown once each.
        controller.pause();
        // Pausing leaves the viewer list; the two joins below happen while the screen is not
        // connected.
        TestSupport.waitFor("left the list", () -> !activity.mViewersChecker.isConnected());
        WatchersCheckerImpl friend = TestSupport.watcher(id(event), "friend", likes);
        WatchersCheckerImpl guest = TestSupport.watcher(id(event), "guest", likes);
        TestSupport.waitFor("two joined", () -> friend.isConnected() && guest.isConnected());
        controller.resume();
        // On resume the list is read afresh, giving three circles with no duplicates and the
        // screen's own user first.
        TestSupport.waitFor("three viewers", () -> "3".equals(count.getText().toString()) && circles.getChildCount() == 3);
        assertEquals("me", circles.getChildAt(0).getTag());
        assertTrue(circles.findViewWithTag("friend") != null);
        friend.disconnect();
        guest.disconnect();
        // With no device of the user matching this phone, a tap sends no like and the screen stays.
        CurrentUserModel.getInstance().replaceDevices(new ArrayList<DeviceModel>());
        activity.findViewById(R.id.ar_video_surface).performClick();
        controller.pause().stop().destroy();
    }

    @Test
    public void aLiveStreamRetriesAnIOErrorAndNothingOfItRunsOnAfterAPause() {
        ActivityController<ReplayActivity> controller = replay(event(mFriend, EventsApi.NOW));
        ReplayActivity activity = controller.get();
        TestSupport.waitFor("the live stream", activity::isPlaying);
        // The first error makes the screen build a new player, which is the second recorded
        // source.
        ioError(activity);
        TestSupport.waitFor("the retry", () -> mPlayed.size() == 2 && activity.isPlaying());
        // Left at once: the first player's clock does not tick on.
        controller.pause();
        // Two seconds pass while paused; resume then builds a third player.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        controller.resume();
        TestSupport.waitFor("playing again", () -> mPlayed.size() == 3 && activity.isPlaying());
        // Left within the second after an error: no player is built in the background.
        ioError(activity);
        // Pausing right after an error cancels the pending retry: after two seconds the count is
        // still 3, and only resume builds the fourth.
        controller.pause();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(3, mPlayed.size());
        controller.resume();
        TestSupport.waitFor("playing on return", () -> mPlayed.size() == 4 && activity.isPlaying());
        controller.pause().stop().destroy();
    }

    @Test
    public void aStreamReleasesItsKeptPlayerOnANewSurfaceAndWithoutALinkHandsOverToTheReplay() {
        Intent intent = new Intent().putExtra("identifier", id(event(mFriend, EventsApi.PAST))).putExtra("status", 3);
        ActivityController<ViewStreamActivity> controller = Robolectric.buildActivity(ViewStreamActivity.class,
                new Intent(intent).putExtra("mp4Link", "https://media.example/replay/folder-v.mp4")).setup();
        ViewStreamActivity activity = controller.get();
        surfaceCreated(activity);
        TestSupport.waitFor("playing", activity::isPlaying);
        android.media.MediaPlayer first = ReflectionHelpers.getField(activity, "mPlayer");
        // Paused by the user, then the app is left and the surface made again on return.
        activity.pause();
        controller.pause().stop().restart().resume();
        surfaceCreated(activity);
        TestSupport.waitFor("playing again", activity::isPlaying);
        // The player kept from before the new surface has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        controller.pause().stop().destroy();

        ViewStreamActivity noLink = Robolectric.buildActivity(ViewStreamActivity.class, intent).setup().get();
        surfaceCreated(noLink);
        // Without a link the stream screen starts ReplayActivity and finishes itself.
        assertEquals(ReplayActivity.class.getName(), shadowOf(noLink).getNextStartedActivity().getComponent().getClassName());
        assertTrue(noLink.isFinishing());
    }

    @Test
    public void anUploadSendsEveryChunkWithTheSessionThenUseReplayAndTheTimelineSeesItsProgress() throws Exception {
        JsonObject event = event(mMe, EventsApi.PAST);
        // One full chunk plus 1000 bytes, so the file goes as two chunks; the fixed seed makes the
        // bytes the same each run.
        byte[] video = new byte[TaskUpload.CHUNK_SIZE + 1000];
        new Random(6).nextBytes(video);
        // The file sits in the public Pictures/Soldatia folder under the event's identifier, where
        // the upload looks for it.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Soldatia");
        dir.mkdirs();
        File file = new File(dir, id(event) + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(video);
        }
        // The phone's media decoder has the video's first frame.
        ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 0, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        // Android makes the service the app starts and binds to.
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create();
        // Binding to UploadService returns this controller's binder, so the screens and the test
        // share one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class), service.get().onBind(null));

        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        ListView list = (ListView) timeline.findViewById(R.id.amp_list);
        TestSupport.waitFor("the timeline", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The settings icon of the single row opens the panel holding the upload button.
        list.getAdapter().getView(0, null, list).findViewById(R.id.ramp_iv_settings).performClick();
        TestSupport.waitFor("the upload button", () -> timeline.findViewById(R.id.fps_iv_upload) != null
                && timeline.findViewById(R.id.fps_iv_upload).hasOnClickListeners());
        timeline.findViewById(R.id.fps_iv_upload).performClick();
        Intent start;
        // Other services may be started first, so intents are skipped until one carries the file
        // path.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!start.hasExtra(UploadService.KEY_FILE_PATH));
        // Runs the start by hand with flags 0 and start id 1; the service posts a notification
        // whose progress starts at 0.
        service.withIntent(start).startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, notifications.size());
        assertEquals(0, shadowOf(notifications.getAllNotifications().get(0)).getProgress());
        // The main looper stands still, so the upload's end is not handled before the test looks.
        for (long end = System.currentTimeMillis() + 10000; !event.has("_replay") && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(100, shadowOf(notifications.getAllNotifications().get(0)).getProgress());

        ProgressBar progress = (ProgressBar) timeline.findViewById(R.id.fps_pb_upload_progress);
        TestSupport.waitFor("the upload", () -> event.has("_replay") && progress.getProgress() == 100);
        TestSupport.waitFor("the notification's end", () -> notifications.size() == 0);
        String folder = event.get("uploadFolder").getAsString();
        // The server holds exactly the bytes written, and the cached preview.jpeg matches what it
        // stored and serves back for the event.
        assertArrayEquals(video, mServer.state.uploads.get(folder).toByteArray());
        byte[] preview = Files.readAllBytes(new File(app.getCacheDir(), "preview.jpeg").toPath());
        assertArrayEquals(preview, mServer.state.previews.get(folder));
        try (InputStream in = new URL(RequestManager.BASE_URL + "/en/file/" + id(event) + "/jpeg").openStream()) {
            assertArrayEquals(preview, in.readAllBytes());
        }
        Pair<Integer, String> info = new RequestManager(RequestManager.EVENT + "/" + id(event) + "/info").makeGetRequest();
        // The event info lists preview.jpeg with the preview's size in bytes.
        assertEquals(preview.length, new JSONObject(info.second).getJSONObject("content").getLong("preview.jpeg"));
        // The folder's contents, asked by the folder's name, reach the task's caller.
        Object contents = TestSupport.run(new FetchEventContentsTask(null, folder));
        // The task reports uploaded-chunks equal to the file length.
        assertEquals(video.length, ((JSONObject) ((ResultSuccess) contents).getContent()).getLong("uploaded-chunks"));
        // The preview and every chunk were taken: the server takes one only with the login's session cookie.
        List<String> requests = mServer.requests();
        int first = requests.indexOf("POST /api/v1/event/replay-chunk-file");
        assertEquals(Arrays.asList("POST /api/v1/event/replay-chunk-file", "POST /api/v1/event/replay-chunk-file",
                "POST /api/v1/event/replay-chunk-file", "POST /api/v1/event/" + id(event) + "/use-replay"), requests.subList(first, first + 4));
        // After the upload the button is gone from the panel.
        assertEquals(View.GONE, timeline.findViewById(R.id.fps_iv_upload).getVisibility());
    }

    @Test
    public void aViewerListThatCannotConnectTellsItsCaller() {
        final List<Integer> errors = new ArrayList<>();
        new WatchersCheckerImpl(WatchersCheckParams.newBuilder().setActionType(WatchersCheckParams.MyActionType.WATCH)
                .setEventIdentifier("event1").setUserIdentifier("me").build(), new WatchersCheckerCallback() {
            @Override
            public void onViewersAudienceChanged(String eventId, List<WatchersCheckerImpl.Watcher> watchers) {
            }

            @Override
            public void onSocketConnectionError(int errorCode) {
                synchronized (errors) {
                    errors.add(errorCode);
                }
            }

            @Override
            public void onWatcherLiked(String userIdentifier) {
            }
        }, "wss://127.0.0.1:1").connect();
        TestSupport.waitFor("the connection error", () -> {
            synchronized (errors) {
                return !errors.isEmpty();
            }
        });
    }

    @Test
    public void deletingACameraRemovesItFromTheList() {
        // The user gets two more devices, and the camera list shows those two.
        State.devicesOf(mMe).add(device("Tablet", "tablet-1"));
        State.devicesOf(mMe).add(device("Old phone", "old-1"));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.as_lv_cameras);
        TestSupport.waitFor("the cameras", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Tablet", ((TextView) row.findViewById(R.id.rmc_tv_name)).getText().toString());
        // Deleting the first row leaves only Old phone in the list and removes tablet-1 from the
        // server's record.
        row.findViewById(R.id.rmc_btn_delete).performClick();
        TestSupport.waitFor("one camera", () -> list.getAdapter().getCount() == 1);
        assertEquals("Old phone", ((DeviceModel) list.getAdapter().getItem(0)).getName());
        assertFalse(State.devicesOf(mMe).toString().contains("tablet-1"));
    }

    private static void ioError(ReplayActivity activity) {
        // Fires the error listener of the screen's current player with MEDIA_ERROR_UNKNOWN and
        // MEDIA_ERROR_IO.
        shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(activity, "mPlayer")).invokeErrorListener(1, -1004);
    }

    /** Android makes the surface once the user is restored and the screen has added its callback. */
    private static void surfaceCreated(ViewStreamActivity activity) {
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((android.view.SurfaceView) activity.findViewById(R.id.ar_video_surface)).getFakeSurfaceHolder();
        // The callbacks appear only after the user is restored.
        TestSupport.waitFor("the user", () -> !holder.getCallbacks().isEmpty());
        // Iterates a copy, so a callback that adds or removes callbacks does not disturb the loop.
        for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    private ActivityController<ReplayActivity> replay(JsonObject event) {
        Intent intent = new Intent().putExtra("identifier", id(event))
                .putExtra("status", event.get("event_status").getAsInt());
        return Robolectric.buildActivity(ReplayActivity.class, intent).setup();
    }

    private JsonObject user(String identifier, String facebookId) {
        JsonObject user = new JsonObject();
        user.addProperty("user_identifier", identifier);
        user.addProperty("_socialNetworkUserId", facebookId);
        user.addProperty("stream_length", 600);
        JsonObject number = new JsonObject();
        // The last digit is the number of users already stored, so each new user gets a different
        // number.
        number.addProperty("number", "+4477009001" + mServer.state.users.size());
        JsonArray numbers = new JsonArray();
        numbers.add(number);
        user.add("phone_numbers", numbers);
        mServer.state.users.put(identifier, user);
        return user;
    }

    private JsonObject event(JsonObject owner, int status) {
        // Adds an event titled Concert, dated now, with the given owner and status and an empty
        // array, to the server state.
        return EventsApi.addEvent(mServer.state, owner, "Concert", EventsApi.date(OffsetDateTime.now()), status, new JsonArray());
    }

    private static JsonObject device(String name, String identifier) {
        JsonObject device = new JsonObject();
        device.addProperty("name", name);
        device.addProperty("device_identifier", identifier);
        // Each camera gets a login token built from its identifier.
        device.addProperty("login_token", identifier + "-token");
        return device;
    }

    private static String id(JsonObject event) {
        return event.get("event_identifier").getAsString();
    }
}
