/*
 * Tests the camera streaming screen against the stub server, with Robolectric's codec and
 * microphone shadows and the streamer service run by hand. setUp registers a signed-in user "me",
 * adds pass-through encoders and adds a microphone that paces reads at real time and counts them.
 * The helpers poll while they also run services: runServices feeds started StreamerService
 * intents, in order, to one ServiceController, and waitForStreamer and waitForStatus wait on the
 * streamer's state and on the server's event record. The RtmpStreamer singleton outlives each
 * test, so tearDown pauses a screen that is still running and waits for the streamer to be ready
 * again. The tests cover going live from home, the stream-length timeout, streaming into a future
 * event with SMS sharing, refusal of a past event and recorder failures.
 */
package uk.co.ee.soldatia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import eu.ixvetix.streamer.FfmpegNdkStandIn;
import eu.ixvetix.streamer.RtmpStreamer;
import eu.ixvetix.streamer.StreamerService;
import stubserver.EventsApi;
import stubserver.StubServer;
import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.TestSupport;
import uk.co.ee.soldatia.helpers.SharedPrefs;
import uk.co.ee.soldatia.helpers.watchers_check.WatchersCheckerImpl;
import uk.co.ee.soldatia.models.EventModel;
import uk.co.ee.soldatia.models.data.CurrentUserModel;

@RunWith(RobolectricTestRunner.class)
public class ShootingScreenActivityTest {

    private StubServer mServer;
    private JsonObject mUser;
    /**
     * Created on the first streamer intent and then reused, so later intents reach the same
     * service instance.
     */
    private ServiceController<StreamerService> mStreamerService;
    /**
     * Raised before each startCommand, so every delivery gets a new start id.
     */
    private int mStartId;
    /**
     * Set by open() and read by tearDown to stop a session left running.
     */
    private ActivityController<ShootingScreenActivity> mScreen;
    /**
     * Counts microphone reads made on the audio thread; atomic because the test thread reads it.
     */
    private final AtomicInteger mAudioReads = new AtomicInteger();

    /** The phone's recorder, which records nothing here: so its stop fails; its prepare fails while sPrepareFails. */
    @Implements(MediaRecorder.class)
    public static class ShadowFailingRecorder extends ShadowMediaRecorder {
        /**
         * Static, so it holds across tests; the recorder test sets it before use.
         */
        static boolean sPrepareFails;
        /**
         * The recorder whose stop() ran, kept so the test can check its state after the failure.
         */
        static ShadowFailingRecorder sStopped;

        @Implementation
        @Override
        protected void prepare() {
            if (sPrepareFails) {
                throw new IllegalStateException("prepare failed");
            }
            super.prepare();
        }

        @Implementation
        @Override
        protected void stop() {
            // Recorded before the throw, because the exception ends the method.
            sStopped = this;
            throw new RuntimeException("stop failed: no valid data");
        }
    }

    @Before
    public void setUp() {
        mServer = StubServer.start();
        mServer.reset();
        // A user who has signed in before with the stand-in's Facebook account: the screens log in again.
        mUser = new JsonObject();
        // The stub server answers sign-in with this object, so later changes to it, as in the
        // timeout test, reach the screen.
        mUser.addProperty("user_identifier", "me");
        mUser.addProperty("_socialNetworkUserId", "100000000000001");
        mUser.addProperty("first_name", "Local");
        // 600 keeps streams going through the other tests; the timeout test lowers it to 2 on the
        // same object.
        mUser.addProperty("stream_length", 600);
        JsonObject phone = new JsonObject();
        phone.addProperty("number", "+447123456789");
        JsonArray phones = new JsonArray();
        phones.add(phone);
        mUser.add("phone_numbers", phones);
        mServer.state.users.put("me", mUser);
        SharedPrefs.putLoggedIn(true);
        TestSupport.phone("phone");
        CurrentUserModel.getInstance().setFacebookAccessToken(null);
        // The phone's encoders and microphone, as far as Robolectric has them.
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        // 1 << 20 is 1,048,576 bytes for video buffers; audio uses 4096.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, copy));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, copy));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Sleeps as long as the samples would take to record, so audio arrives at
                // real-time pace: 4410 shorts at a rate of 44100 would sleep 100 ms (integer
                // division truncates).
                SystemClock.sleep(sizeInShorts * 1000L / RtmpStreamer.SAMPLE_RATE_NORMAL);
                mAudioReads.incrementAndGet();
                return sizeInShorts;
            }
        });
    }

    @After
    public void tearDown() {
        // The streamer lives on in the process: a test that left it streaming stops it here.
        if (mScreen != null && (boolean) ReflectionHelpers.getField(mScreen.get(), "mIsRunning")) {
            mScreen.pause();
            waitForStreamer(RtmpStreamer.STATE_READY);
        }
        // Clearing the static device manager makes the next test's activity create its own.
        ReflectionHelpers.setStaticField(BaseSoldatiaActivity.class, "sDeviceManager", null);
    }

    /** Runs the services that the app started, as Android would: the streamer's actions, in order. */
    private void runServices() {
        Intent intent;
        // Drains every queued service start; intents for other services are taken off the queue
        // and dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (StreamerService.class.getName().equals(intent.getComponent().getClassName())) {
                if (mStreamerService == null) {
                    mStreamerService = Robolectric.buildService(StreamerService.class, intent).create();
                }
                // Each intent is delivered as its own start command, in the order the app started
                // them.
                mStreamerService.withIntent(intent).startCommand(0, ++mStartId);
            }
        }
    }

    private void waitForStreamer(final String state) {
        TestSupport.waitFor(state, () -> {
            runServices();
            // state is private on the singleton streamer, hence the reflective read.
            return state.equals(ReflectionHelpers.getField(RtmpStreamer.getInstance(), "state"));
        });
    }

    private ShootingScreenActivity open(Intent intent) {
        // setup() runs create, start and resume; sign-in finishes later, on another thread.
        mScreen = Robolectric.buildActivity(ShootingScreenActivity.class, intent).setup();
        final ShootingScreenActivity screen = mScreen.get();
        // Buttons act on the restored user, so callers get the screen only once mUserRestored is
        // true.
        TestSupport.waitFor("user restored", () -> ReflectionHelpers.getField(screen, "mUserRestored"));
        return screen;
    }

    private JsonObject onlyEvent() {
        // Fails if going live created more events than one or none, before the single event is
        // taken.
        assertEquals(1, mServer.state.events.size());
        return mServer.state.events.values().iterator().next();
    }

    private void waitForStatus(final JsonObject event, final int status) {
        TestSupport.waitFor("event status " + status, () -> {
            runServices();
            // The server writes event objects from its own thread, so the status is read under the
            // same lock on its state.
            synchronized (mServer.state) {
                return event.get("event_status").getAsInt() == status;
            }
        });
    }

    @Test
    public void captureOpensTheScreenThatStreamsLiveShowsViewersAndStops() {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        TestSupport.waitFor("home restored", () -> ReflectionHelpers.getField(home, "mUserRestored"));
        View capture = home.findViewById(R.id.am_v_touch_top);
        // A down then an up at (1, 1) acts as a tap on the capture area.
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        final Intent[] started = new Intent[1];
        // The array lets the lambda hand back the intent it found.
        TestSupport.waitFor("shooting screen", () -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(ShootingScreenActivity.class.getName(), started[0].getComponent().getClassName());
        // Home is paused by hand, as Android would do when the new screen opens.
        home.onPause();
        ShootingScreenActivity screen = open(started[0]);

        // Going live makes a live event of the user with its stream link, and the streamer sends to it.
        TextView start = (TextView) screen.findViewById(R.id.ss_tv_start);
        start.performClick();
        waitForStreamer(RtmpStreamer.STATE_STREAMING);
        JsonObject event = onlyEvent();
        String identifier = event.get("event_identifier").getAsString();
        assertEquals(EventsApi.NOW, event.get("event_status").getAsInt());
        assertEquals("me", event.getAsJsonObject("owner").get("user_identifier").getAsString());
        // The address the streamer pushes to must be the event's own RTMP link.
        assertEquals(event.getAsJsonObject("links").get("rtmpLink").getAsString(), FfmpegNdkStandIn.streamingUrl());
        assertEquals(screen.getString(R.string.stop), start.getText().toString());

        // A viewer who joins shows on the broadcaster's list.
        JsonObject viewer = new JsonObject();
        viewer.addProperty("user_identifier", "viewer");
        viewer.addProperty("first_name", "Ann");
        mServer.state.users.put("viewer", viewer);
        // Joins the event's watcher socket as "viewer", whose name the server now holds.
        WatchersCheckerImpl viewerSocket = TestSupport.watcher(identifier, "viewer", new ArrayList<String>());
        final TextView count = (TextView) screen.findViewById(R.id.watchers_count);
        // The scroll view's first child holds one view per viewer, tagged with the viewer's
        // identifier.
        final LinearLayout circles = (LinearLayout) ((HorizontalScrollView) screen.findViewById(R.id.watchers_scroll_layout)).getChildAt(0);
        TestSupport.waitFor("viewer shown", () -> "1".equals(count.getText().toString()) && circles.getChildCount() == 1);
        assertEquals("viewer", circles.getChildAt(0).getTag());
        // Disconnecting keeps the socket from outliving the test.
        viewerSocket.disconnect();

        // Stopping ends the event, a replay now, and the streamer is ready for a second stream.
        start.performClick();
        waitForStatus(event, EventsApi.PAST);
        waitForStreamer(RtmpStreamer.STATE_READY);
        // A null URL means the streamer has let go of the stream it was sending.
        assertNull(FfmpegNdkStandIn.streamingUrl());
        assertEquals(screen.getString(R.string.go_live), start.getText().toString());
    }

    @Test
    public void theTimeOutOfTheUsersStreamLengthStopsTheStream() {
        // Replaces the 600 before open(), so the sign-in hands the screen a 2-unit limit.
        mUser.addProperty("stream_length", 2);
        ShootingScreenActivity screen = open(new Intent());
        screen.findViewById(R.id.ss_tv_start).performClick();
        waitForStreamer(RtmpStreamer.STATE_STREAMING);
        JsonObject event = onlyEvent();
        waitForStatus(event, EventsApi.PAST);
        waitForStreamer(RtmpStreamer.STATE_READY);
        // The timer is back at zero once the timeout has stopped the stream.
        assertEquals("00:00:00", ((TextView) screen.findViewById(R.id.ss_tv_timer)).getText().toString());
    }

    @Test
    public void aFutureEventIsStreamedIntoAndEndsWhenTheScreenCloses() {
        // An event five minutes ahead, still FUTURE, that the screen is opened for.
        JsonObject future = EventsApi.addEvent(mServer.state, mUser, "Match", EventsApi.date(OffsetDateTime.now().plusMinutes(5)),
                EventsApi.FUTURE, new JsonArray());
        EventModel futureEvent = new EventModel();
        futureEvent.setIdentifier(future.get("event_identifier").getAsString());
        ShootingScreenActivity screen = open(new Intent().putExtra(HomeScreenActivity.FUTURE_EVENT_EXTRA, futureEvent));
        screen.findViewById(R.id.ss_tv_start).performClick();
        waitForStreamer(RtmpStreamer.STATE_STREAMING);
        // No new event was made: the only event is the future one, now live and streamed to by its
        // identifier.
        assertEquals(future, onlyEvent());
        assertEquals(EventsApi.NOW, future.get("event_status").getAsInt());
        assertTrue(FfmpegNdkStandIn.streamingUrl().endsWith(futureEvent.getIdentifier()));

        // The stream's web link goes by SMS to the members of the user's circles.
        JsonObject member = new JsonObject();
        member.addProperty("id", 7);
        member.addProperty("first_name", "Bob");
        member.addProperty("last_name", "");
        member.addProperty("identifier", "+447000000001");
        member.addProperty("type", "phone");
        JsonObject circle = new JsonObject();
        circle.addProperty("id", 8);
        circle.addProperty("name", "Friends");
        circle.addProperty("is_default", false);
        circle.add("members", new JsonArray());
        circle.getAsJsonArray("members").add(member);
        // One circle with one phone member, Bob, who must get the SMS.
        mServer.state.circlesOf(mUser).add(circle);
        screen.findViewById(R.id.ss_tv_share).performClick();
        TestSupport.waitFor("share", () -> screen.findViewById(R.id.fpcn_tv_share) != null);
        // The user adds a line, so the message takes more than one SMS. Splitting it asks the
        // phone's SMS service for the subscription; Robolectric has none, so a blank one stands in.
        TelephonyManager.disableServiceHandleCaching();
        // A null proxy answers each ISms call with a default value, enough for splitting the
        // message to go through.
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createNullProxy(ISms.class));
        EditText message = screen.findViewById(R.id.et_message);
        message.append("Kick-off in five minutes: come and watch the match with us, and bring your friends along too!");
        screen.findViewById(R.id.fpcn_tv_share).performClick();
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+447000000001", sms.getDestinationAddress());
        assertTrue(sms.getParts().size() > 1);
        // Joining the parts gives back the whole message, so nothing was lost in the split.
        assertEquals(message.getText().toString(), String.join("", sms.getParts()));
        // The message carries the event's playback link, built from its identifier.
        assertTrue(message.getText().toString().contains("https://media.example/live/" + futureEvent.getIdentifier() + ".m3u8"));

        // Leaving the screen ends the session: the event is over and the camera is given back.
        mScreen.pause();
        waitForStatus(future, EventsApi.PAST);
        waitForStreamer(RtmpStreamer.STATE_READY);
        TestSupport.waitFor("camera released", () -> ReflectionHelpers.getField(screen, "mCameraManager") == null);
    }

    @Test
    public void anEventThatIsOverCannotBeStreamedInto() {
        JsonObject past = EventsApi.addEvent(mServer.state, mUser, "Match", EventsApi.date(OffsetDateTime.now().minusHours(1)),
                EventsApi.PAST, new JsonArray());
        EventModel futureEvent = new EventModel();
        futureEvent.setIdentifier(past.get("event_identifier").getAsString());
        final ShootingScreenActivity screen = open(new Intent().putExtra(HomeScreenActivity.FUTURE_EVENT_EXTRA, futureEvent));
        screen.findViewById(R.id.ss_tv_start).performClick();
        // The refusal arrives as a toast that starts with the event_cant_view text.
        TestSupport.waitFor("refusal", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.event_cant_view)));
        // Delivering any queued service intents and running the looper first lets a wrong start
        // show before the checks below.
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EventsApi.PAST, past.get("event_status").getAsInt());
        assertNull(FfmpegNdkStandIn.streamingUrl());
        assertEquals(screen.getString(R.string.go_live), ((TextView) screen.findViewById(R.id.ss_tv_start)).getText().toString());
    }

    @Test
    @Config(shadows = ShadowFailingRecorder.class)
    public void aRecorderThatFailsIsReleasedAndTheStreamKeepsItsSound() {
        // Turns on local recording, so going live also starts the recorder.
        SharedPrefs.putRecordingEnabled(true);
        // Gives external storage 262,144 (1 << 18) blocks each for total, free and available, so a
        // free-space check sees room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 1 << 18, 1 << 18);
        // The shadow's fields are static, so both are reset before use.
        ShadowFailingRecorder.sPrepareFails = false;
        ShadowFailingRecorder.sStopped = null;
        ShootingScreenActivity screen = open(new Intent());
        TextView start = (TextView) screen.findViewById(R.id.ss_tv_start);

        // The recorder's stop fails at the session's end: it is released all the same.
        start.performClick();
        waitForStreamer(RtmpStreamer.STATE_STREAMING);
        // The streamer's recorder field is set once recording has begun.
        TestSupport.waitFor("recording", () -> ReflectionHelpers.getField(RtmpStreamer.getInstance(), "recorder") != null);
        start.performClick();
        waitForStreamer(RtmpStreamer.STATE_READY);
        // Released even though stop() threw.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ShadowFailingRecorder.sStopped.getState());

        // A recorder that fails to prepare leaves the stream with its sound.
        ShadowFailingRecorder.sPrepareFails = true;
        start.performClick();
        waitForStreamer(RtmpStreamer.STATE_STREAMING);
        // A snapshot of reads so far; more than three further reads show that the new stream still
        // takes sound after prepare() failed.
        final int reads = mAudioReads.get();
        TestSupport.waitFor("sound after the failed recorder", () -> mAudioReads.get() > reads + 3);
    }
}
