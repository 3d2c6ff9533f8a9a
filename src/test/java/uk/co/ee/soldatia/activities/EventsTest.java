/*
 * Drives the programme guide, the event form, the timeline, the replay player and the
 * notifications list under Robolectric against StubServer. Each test seeds users, circles and
 * events straight into mServer.state through the helpers user, circle and event; the server edits
 * those same objects, so the test reads the results from them. The test then acts with clicks,
 * item clicks and raw touch drags, and waits with TestSupport.waitFor, which pumps the main
 * looper. Many views are found by the text they show (find, row, click) instead of by id. setUp
 * has to run first: it resets the server, makes the two users, marks the phone logged in, sets its
 * ANDROID_ID and clears OneVideoFragment.sCircles.
 */
package uk.co.ee.soldatia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.ee.soldatia.TestSupport.waitFor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import stubserver.EventsApi;
import stubserver.State;
import stubserver.StubServer;
import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.TestSupport;
import uk.co.ee.soldatia.adapters.EPGEventsAdapter;
import uk.co.ee.soldatia.fragments.OneVideoFragment;
import uk.co.ee.soldatia.helpers.SharedPrefs;
import uk.co.ee.soldatia.models.EventModel;
import uk.co.ee.soldatia.models.NotificationModel;
import uk.co.ee.soldatia.models.data.CurrentUserModel;
import uk.co.ee.soldatia.services.UploadService;
import uk.co.ee.soldatia.views.CustomProgressBar;
import uk.co.ee.soldatia.views.PullToRefresh;

/**
 * The programme guide, the event form, the timeline and the notifications, driven as a person
 * would against the replacement server, by a user who logged in before.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Event status codes from EventsApi; NOW is the third and is used only for live events.
     */
    private static final int FUTURE = EventsApi.FUTURE;
    private static final int PAST = EventsApi.PAST;

    private StubServer mServer;
    /**
     * The stored user records themselves, handed to circle and event as owners and members.
     */
    private JsonObject mMe;
    private JsonObject mFriend;

    @Before
    public void setUp() {
        mServer = StubServer.start();
        // Reset right after start, so no earlier test's users, events or logged requests remain.
        mServer.reset();
        // A returning user, confirmed on the server and logged in on the phone: each first screen
        // restores the session itself, as the app does on start. A friend shares events with them.
        mMe = user("user-me", "100000000000001", "Tom", "Hill");
        mFriend = user("user-friend", "100000000000002", "Ann", "Lee");
        SharedPrefs.putLoggedIn(true);
        CurrentUserModel.getInstance().setFacebookAccessToken(null);
        // Gives this phone an id and drops the device manager an earlier test cached, so the
        // device list the form shows is built fresh.
        TestSupport.phone("events-phone");
        // Kept by the process; an earlier test's timeline was never destroyed to clear it.
        OneVideoFragment.sCircles = null;
    }

    @Test
    public void addEventForTomorrowWithCircle_showsInGuideUnderItsDate() {
        int family = circle(mMe, "Family", mFriend);
        // The friend's circle holding the user is what lets the friend's events reach the user's
        // guide.
        int friends = circle(mFriend, "Friends", mMe);
        event(mFriend, "Ann's talk", today(), FUTURE, friends);
        // A live event whose links have the stream link and no image link yet.
        JsonObject links = new JsonObject();
        links.addProperty("rtmpLink", "rtmp://media.example/live/ann");
        // Links are added to the stored event after it is made, giving a live event with a stream
        // link and no image link.
        event(mFriend, "Ann live", today(), EventsApi.NOW, friends).add("links", links);
        // A camera of the user's with no unique id, listed before this phone.
        JsonObject camera = new JsonObject();
        camera.addProperty("name", "Old camera");
        // The camera record has only a name, so it has no unique id, and it sits first in the
        // user's device list.
        State.devicesOf(mMe).add(camera);
        AddEventActivity form = openForm();

        DateTime tomorrow = new DateTime().plusDays(1);
        pickDay(form, tomorrow);
        form.findViewById(R.id.aae_tv_audience).performClick();
        ListView circles = form.findViewById(R.id.aad_lv_circlesholder);
        waitFor("the circles", () -> circles.getVisibility() == View.VISIBLE && row(circles, "Family") != null);
        // Tapping the text inside the row selects that circle.
        row(circles, "Family").findViewById(R.id.rq_tv).performClick();
        ((EditText) form.findViewById(R.id.aae_et_new_event)).setText("Picnic");
        form.findViewById(R.id.aae_tv_devices).performClick();
        ListView devices = form.findViewById(R.id.aad_lv_devices);
        // This phone is listed under its model name, which Robolectric supplies.
        waitFor("the devices", () -> row(devices, android.os.Build.MODEL) != null);
        row(devices, android.os.Build.MODEL).findViewById(R.id.rq_tv).performClick();
        form.findViewById(R.id.aae_tv_done).performClick();
        waitFor("the form to close", form::isFinishing);

        JsonObject saved = eventNamed("Picnic");
        // The saved event's circles include the chosen circle's id.
        assertTrue(saved.getAsJsonArray("circles").toString().contains("\"id\":" + family));

        EPGActivity guide = Robolectric.buildActivity(EPGActivity.class).setup().get();
        ListView list = ((PullToRefresh) guide.findViewById(R.id.aepg_list)).getListView();
        waitFor("the guide", () -> row(list, "Picnic") != null && row(list, "Ann live") != null);
        TextView divider = row(list, "Picnic").findViewById(R.id.repg_tv_date_divider);
        // The divider's parent is the visible part; the divider text alone could be set while
        // hidden.
        assertEquals(View.VISIBLE, ((View) divider.getParent()).getVisibility());
        // The divider shows day and month without padding, e.g. "15/3".
        assertEquals(tomorrow.getDayOfMonth() + "/" + tomorrow.getMonthOfYear(), divider.getText().toString());
        assertEquals(guide.getString(R.string.upcoming),
                ((TextView) row(list, "Ann's talk").findViewById(R.id.repg_tv_now_future)).getText().toString());
    }

    @Test
    public void ownUpcomingEventOpensForEditing_nameIsChanged() throws Exception {
        int family = circle(mMe, "Family", mFriend);
        JsonObject event = event(mMe, "Old name", today().plusDays(2), FUTURE, family);
        EPGActivity guide = Robolectric.buildActivity(EPGActivity.class).setup().get();
        ListView list = ((PullToRefresh) guide.findViewById(R.id.aepg_list)).getListView();
        waitFor("the guide", () -> row(list, "Old name") != null);
        // performItemClick needs the row's position, taken from the row view itself.
        list.performItemClick(row(list, "Old name"), list.getPositionForView(row(list, "Old name")), 0);

        Intent edit = shadowOf(guide).getNextStartedActivity();
        assertEquals(State.str(event, "event_identifier"), edit.getStringExtra(AddEventActivity.EXTRA_IDENTIFIER));
        // The form comes back after the app's process was dropped, so the sign-in is restored
        // again; the audience is tapped meanwhile and the circles come back first. It opens once
        // the event has come.
        CurrentUserModel.getInstance().setFacebookAccessToken(null);
        AddEventActivity form = Robolectric.buildActivity(AddEventActivity.class, edit).setup().get();
        form.findViewById(R.id.aae_tv_audience).performClick();
        // A real second lets the background requests answer; idle then runs the callbacks they
        // posted.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = form.findViewById(R.id.aae_et_new_event);
        waitFor("the event", () -> "Old name".contentEquals(name.getText()));
        // The audience is opened again once the event has loaded, and the circles have to appear.
        form.findViewById(R.id.aae_tv_audience).performClick();
        ListView circles = form.findViewById(R.id.aad_lv_circlesholder);
        waitFor("the circles", () -> circles.getVisibility() == View.VISIBLE && row(circles, "Family") != null);
        assertEquals(form.getString(R.string.edit_event), ((TextView) form.findViewById(R.id.aae_tv_title)).getText().toString());
        name.setText("New name");
        form.findViewById(R.id.aae_tv_done).performClick();
        waitFor("the form to close", form::isFinishing);

        // The test's event object now has the new name, which shows the server updated the stored
        // record.
        assertEquals("New name", State.str(event, "name"));
        // The circles array keeps a single entry with only the chosen id.
        assertEquals("[{\"id\":" + family + "}]", event.getAsJsonArray("circles").toString());
        assertTrue(mServer.requests().contains("PUT /api/v1/event"));
    }

    @Test
    public void pullingTheGuideDownLoadsAnOlderReplay() {
        int friends = circle(mFriend, "Friends", mMe);
        for (int day = 1; day <= 11; day++) {
            event(mFriend, "Replay " + day, today().minusDays(day), PAST, friends);
        }
        EPGActivity guide = Robolectric.buildActivity(EPGActivity.class).setup().get();
        PullToRefresh pull = guide.findViewById(R.id.aepg_list);
        ListView list = pull.getListView();
        // The adapter wraps header views, so ten events show as eleven items; the same +1 applies
        // below.
        waitFor("ten replays", () -> list.getAdapter() != null && list.getAdapter().getCount() == 10 + 1);
        list.setSelection(0);
        // After scrolling to the top, the oldest of the first ten is the top row.
        waitFor("the top of the guide", () -> row(list, "Replay 10") != null);

        // Dragging down from y 20 to 300 at the top of the list is the pull that loads older
        // replays.
        drag(pull, 20, 300);
        waitFor("the older replay", () -> list.getAdapter().getCount() == 11 + 1);
        assertTrue(mServer.requests().contains("GET /api/v1/events/past"));
        // The older replay, now first, is found there, as the next pull looks it up.
        EPGEventsAdapter adapter = (EPGEventsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Position 0 in the wrapped adapter, without the header, is the newly loaded older replay.
        assertEquals(0, adapter.findPositionForIdentifier(State.str(eventNamed("Replay 11"), "event_identifier")));
        // The rows keep their positions: a tap on the older replay opens it.
        list.setSelection(0);
        waitFor("the older row", () -> row(list, "Replay 11") != null);
        // The tap has to open the replay shown in the tapped row, which proves the positions were
        // shifted.
        list.performItemClick(row(list, "Replay 11"), list.getPositionForView(row(list, "Replay 11")), 0);
        Intent replay = shadowOf(guide).getNextStartedActivity();
        assertEquals(ReplayActivity.class.getName(), replay.getComponent().getClassName());
        assertEquals(State.str(eventNamed("Replay 11"), "event_identifier"), replay.getStringExtra("identifier"));
    }

    @Test
    public void guideOpenedAsTheNetworkDropsLoadsOnReturn_anEmptyGuidePulledDownShowsANewReplay() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be given back later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        ActivityController<EPGActivity> controller = Robolectric.buildActivity(EPGActivity.class).setup();
        EPGActivity guide = controller.get();
        // A null active network means no connection, which brings up the retry fragment.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        waitFor("no internet", () -> guide.getSupportFragmentManager().findFragmentByTag("retry_fragment") != null);
        // Back online, the user leaves the app and comes back to the guide.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Pausing and resuming the guide is what makes it load again after the network returns.
        controller.pause().resume();
        View none = guide.findViewById(R.id.aepg_tv_no_replay_available);
        waitFor("the empty guide", () -> none.getVisibility() == View.VISIBLE);

        // The replay is added only after the empty guide showed, so the pull is what brings it.
        event(mFriend, "New replay", today().minusDays(1), PAST, circle(mFriend, "Friends", mMe));
        PullToRefresh pull = guide.findViewById(R.id.aepg_list);
        drag(pull, 20, 300);
        waitFor("the replay", () -> row(pull.getListView(), "New replay") != null);
        // The empty message hides once a replay is listed.
        assertEquals(View.GONE, none.getVisibility());
    }

    @Test
    public void timelineListsTwoVideos_overscrollPagesToAThird_aReplayWatchedFromItCountsAView() {
        // Eight upcoming plans sit beside the videos; the asserts below count and list only the
        // past videos.
        for (int day = 1; day <= 8; day++) {
            event(mMe, "Plan " + day, today().plusDays(day), FUTURE);
        }
        for (int day = 1; day <= 3; day++) {
            event(mMe, "Video " + day, today().minusDays(day), PAST);
        }
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        ListView list = timeline.findViewById(R.id.amp_list);
        // Both the adapter and the laid-out list hold two items.
        waitFor("two videos", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        assertEquals("3", ((TextView) timeline.findViewById(R.id.amp_tv_videos_count)).getText().toString());

        // Dragging up from y 150 to 0 at the end of the list is the overscroll that fetches the
        // next page.
        drag(list, 150, 0);
        waitFor("the third video", () -> list.getAdapter().getCount() == 3);
        // The third item is the oldest video.
        assertEquals("Video 3", ((EventModel) list.getAdapter().getItem(2)).getName());

        // Its uploaded replay is watched from the row; back on the timeline, the row is fetched
        // again and counts the view.
        eventNamed("Video 1").addProperty("_replay", true);
        // Any media source reports 60000 ms of length and no preparation delay, so playback can
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        list.setSelection(0);
        waitFor("the first row", () -> row(list, "Video 1") != null);
        assertEquals("0", views(row(list, "Video 1")));
        // Item 0 is the newest video.
        list.performItemClick(row(list, "Video 1"), 0, 0);
        Intent watch = shadowOf(timeline).getNextStartedActivity();
        ReplayActivity replay = Robolectric.buildActivity(ReplayActivity.class, watch).setup().get();
        waitFor("playing", replay::isPlaying);
        replay.onBackPressed();
        // The replay's result is handed back to the timeline by hand; that triggers the row
        // refresh.
        shadowOf(timeline).receiveResult(watch, shadowOf(replay).getResultCode(), shadowOf(replay).getResultIntent());
        waitFor("one view", () -> "1".equals(views(row(list, "Video 1"))));
    }

    private static String views(View row) {
        return ((TextView) row.findViewById(R.id.ramp_tv_views_count)).getText().toString();
    }

    @Test
    public void videoIsSharedWithAnotherCircle_thenDeletedFromItsSettingsPopup() throws Exception {
        // The video ends in the past, so it is on the timeline, and it is already shared with one
        // circle.
        JsonObject video = event(mMe, "Video", today().minusDays(1), PAST, circle(mMe, "Family", mFriend));
        circle(mMe, "Work", mFriend);
        // The video was shot on this phone, is not uploaded yet and its file is still empty.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Soldatia");
        folder.mkdirs();
        // Zero bytes stand for a file not yet uploaded.
        Files.write(new File(folder, State.str(video, "event_identifier") + ".mp4").toPath(), new byte[0]);
        // The upload service is running, so the popup's binding reaches it.
        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        // Binding to UploadService now returns the running service's binder instead of nothing.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), UploadService.class), service.onBind(null));
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        ListView list = timeline.findViewById(R.id.amp_list);
        waitFor("the video", () -> row(list, "Video") != null);

        // Shared with Work too, then closed with back: the server has both circles, and the row
        // still shows the length as not known yet.
        row(list, "Video").findViewById(R.id.ramp_iv_settings).performClick();
        // The popup shows its circles inside fragment_holder; the search stays in there.
        waitFor("the circles", () -> find(timeline.findViewById(R.id.fragment_holder), "Work") != null);
        find(timeline.findViewById(R.id.fragment_holder), "Work").performClick();
        // Back closes the popup, and the new share goes to the server then.
        timeline.onBackPressed();
        // Waits for the server's two circles and for the spinner to go, so the row is redrawn.
        waitFor("both circles", () -> video.getAsJsonArray("circles").size() == 2
                && timeline.findViewById(CustomProgressBar.PROGRESS_BAR_ID) == null);
        // Some row shows the "soon available" text, used as the length of a video the server has
        // no file for yet.
        assertNotNull(row(list, timeline.getString(R.string.soon_available)));

        row(list, "Video").findViewById(R.id.ramp_iv_settings).performClick();
        // Once the popup has the video's upload state, the upload button works.
        waitFor("the settings", () -> timeline.findViewById(R.id.fps_iv_upload) != null
                && timeline.findViewById(R.id.fps_iv_upload).hasOnClickListeners());
        timeline.findViewById(R.id.fps_iv_delete).performClick();
        waitFor("the confirmation", () -> timeline.findViewById(R.id.fcp_tv_ok) != null);
        timeline.findViewById(R.id.fcp_tv_ok).performClick();

        // Zero adapter items shows the row left the list.
        waitFor("the row to go", () -> list.getAdapter().getCount() == 0);
        // The stored event object is gone from the server's events.
        assertFalse(mServer.state.events.containsValue(video));
        assertEquals("0", ((TextView) timeline.findViewById(R.id.amp_tv_videos_count)).getText().toString());
    }

    @Test
    public void notificationIsMarkedRead_thenAllAre() {
        int friends = circle(mFriend, "Friends", mMe);
        // The friend shares two events with a circle holding me: the server tells me of each.
        event(mFriend, "Talk", today().plusDays(1), FUTURE, friends);
        event(mFriend, "Walk", today().plusDays(2), FUTURE, friends);
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.an_list);
        waitFor("two notifications", () -> list.getChildCount() == 2);
        // The latest event's notification is listed first.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.rn_tv_message)).getText().toString()
                .startsWith("Ann Lee shared Walk with you"));

        View status = list.getChildAt(0).findViewById(R.id.rn_chb_statusbtn);
        // The row's status button carries its notification model as a tag.
        NotificationModel first = (NotificationModel) status.getTag();
        status.performClick();
        waitFor("one read", () -> read(first.getId()));
        // Marking one leaves the other unread on the server.
        assertFalse(read(((NotificationModel) list.getAdapter().getItem(1)).getId()));

        click(activity, R.string.events_mark_all_read);
        NotificationModel second = (NotificationModel) list.getAdapter().getItem(1);
        // The model in the adapter itself is updated, as well as the server's record.
        waitFor("all read", second::isRead);
        assertTrue(read(second.getId()));
    }

    @Test
    public void pastDayIsRefused_eventWithNoCircleIsSharedWithNone() {
        AddEventActivity form = openForm();
        pickDay(form, new DateTime().minusDays(1));
        form.findViewById(R.id.aae_tv_done).performClick();
        // isFinishing stays false because the form refused the day.
        assertFalse(form.isFinishing());

        // With a day and the circles never opened, the event goes without viewing circles.
        pickDay(form, new DateTime().plusDays(1));
        form.findViewById(R.id.aae_tv_done).performClick();
        waitFor("the form to close", form::isFinishing);
        assertEquals(1, mServer.state.events.size());
        // With no name typed, the event takes the form's default name in upper case.
        JsonObject saved = eventNamed(form.getString(R.string.new_event).toUpperCase(Locale.getDefault()));
        // The stored start, turned into this machine's zone, falls on tomorrow's date.
        assertEquals(LocalDate.now().plusDays(1),
                OffsetDateTime.parse(State.str(saved, "start_date")).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate());
        assertEquals(0, saved.getAsJsonArray("circles").size());
    }

    /** The event form, opened from the timeline's add button. */
    private AddEventActivity openForm() {
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        // The form is opened only after the timeline's first page request, ten items from offset
        // 0, has gone out.
        waitFor("the timeline", () -> mServer.requests().contains("GET /api/v1/user/timeline/0/10"));
        click(timeline, R.string.events_add);
        // The add button's intent is taken from the timeline and built by hand, as Robolectric
        // does not start it.
        Intent add = shadowOf(timeline).getNextStartedActivity();
        return Robolectric.buildActivity(AddEventActivity.class, add).setup().get();
    }

    /** Goes to the day's month with the arrows and taps the day. */
    private void pickDay(AddEventActivity form, DateTime day) {
        ViewPager pager = form.findViewById(R.id.aad_vp_calendar);
        DateTime now = new DateTime();
        // Months to step from the current month to the target: 12 per year of difference plus the
        // month difference. Going from November to February of the next year gives 12 + 2 - 11 = 3
        // presses of next.
        int months = (day.getYear() - now.getYear()) * 12 + day.getMonthOfYear() - now.getMonthOfYear();
        for (int i = 0; i < Math.abs(months); i++) {
            // A negative count means the previous-month arrow, pressed abs(months) times.
            click(form, months > 0 ? R.string.events_next_month : R.string.events_previous_month);
        }
        // Joda's month name in the default locale plus the year, matched against each page's
        // header.
        String month = day.monthOfYear().getAsText() + " " + day.getYear();
        String number = String.valueOf(day.getDayOfMonth());
        View[] cell = new View[1];
        waitFor("the day " + number, () -> {
            // Every page the pager holds is scanned, since neighbouring months are laid out too;
            // only the page whose header matches counts.
            for (int p = 0; p < pager.getChildCount(); p++) {
                View page = pager.getChildAt(p);
                GridView grid = page.findViewById(R.id.pc_gv_grid);
                if (month.contentEquals(((TextView) page.findViewById(R.id.pc_tv_month_info)).getText())) {
                    for (int c = 0; c < grid.getChildCount(); c++) {
                        TextView tv = grid.getChildAt(c).findViewById(R.id.ccp_tv_day);
                        // Only clickable cells count, so a cell with the same number that is not
                        // clickable is skipped; if several match, the last wins.
                        if (number.contentEquals(tv.getText()) && tv.isClickable()) {
                            cell[0] = tv;
                        }
                    }
                }
            }
            return cell[0] != null;
        });
        cell[0].performClick();
    }

    /** A drag of the finger from one height to another, with the moves in between. */
    private static void drag(View view, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        // The finger goes down at x 50, then moves ten times, 10 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Each move covers a tenth of the distance; from 20 to 300 the moves go to 48, 76 and
            // so on up to 300.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / 10, 0));
        }
        // The lift comes 120 ms after the down, at the end height.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    private static void click(Activity activity, int text) {
        String label = activity.getString(text);
        View found = find(activity.getWindow().getDecorView(), label);
        // Fails with the missing label instead of a NullPointerException.
        assertNotNull(label, found);
        found.performClick();
    }

    private static View find(View view, String text) {
        // contentEquals compares the shown characters whatever CharSequence type the view holds.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first in child order; the first match wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row showing the text, or null. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Returns the direct child of the list holding the text anywhere inside it.
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private JsonObject user(String id, String facebookId, String first, String last) {
        JsonObject user = new JsonObject();
        user.addProperty("user_identifier", id);
        user.addProperty("_socialNetworkUserId", facebookId);
        user.addProperty("first_name", first);
        user.addProperty("last_name", last);
        user.addProperty("stream_length", 600);
        user.add("devices", new JsonArray());
        JsonArray phones = new JsonArray();
        JsonObject phone = new JsonObject();
        // The number is a fixed prefix followed by the last six digits of the Facebook id, so the
        // two users get different numbers.
        phone.addProperty("number", "+4477009" + facebookId.substring(9));
        phones.add(phone);
        user.add("phone_numbers", phones);
        // Stored under its identifier; the same object is returned so the test can pass it on as
        // owner or member.
        mServer.state.users.put(id, user);
        return user;
    }

    /** A circle of the owner holding the members; its id. */
    private int circle(JsonObject owner, String name, JsonObject... members) {
        JsonObject circle = new JsonObject();
        // The id comes from the server's own counter, so it cannot clash with ids the server hands
        // out.
        circle.addProperty("id", mServer.state.nextId());
        circle.addProperty("name", name);
        circle.addProperty("is_default", false);
        JsonArray list = new JsonArray();
        for (JsonObject member : members) {
            list.add(member(member));
        }
        circle.add("members", list);
        // Appended to the owner's list in the server's state.
        mServer.state.circlesOf(owner).add(circle);
        return circle.get("id").getAsInt();
    }

    private static JsonObject member(JsonObject user) {
        JsonObject member = new JsonObject();
        // A member carries only these three fields of the user.
        for (String field : new String[]{"first_name", "last_name", "user_identifier"}) {
            member.add(field, user.get(field));
        }
        return member;
    }

    /** An event of the owner, shared with the circles. */
    private JsonObject event(JsonObject owner, String name, OffsetDateTime start, int status, int... circles) {
        JsonArray ids = new JsonArray();
        for (int id : circles) {
            // With no circle ids the array stays empty, so the event is shared with none.
            ids.add(id);
        }
        return EventsApi.addEvent(mServer.state, owner, name, EventsApi.date(start), status, ids);
    }

    private static OffsetDateTime today() {
        // Midnight of today in the current offset; callers add or subtract whole days.
        return OffsetDateTime.now().truncatedTo(ChronoUnit.DAYS);
    }

    private JsonObject eventNamed(String name) {
        for (JsonObject event : mServer.state.events.values()) {
            if (name.equals(State.str(event, "name"))) {
                // Returns the server's stored object itself, not a copy, so edits to it reach the
                // server.
                return event;
            }
        }
        throw new AssertionError("no event " + name);
    }

    private boolean read(int id) {
        for (JsonElement n : mServer.state.notificationsOf(mMe)) {
            if (n.getAsJsonObject().get("id").getAsInt() == id) {
                // readStatus as the server now holds it; an unknown id fails the test.
                return n.getAsJsonObject().get("readStatus").getAsBoolean();
            }
        }
        throw new AssertionError("no notification " + id);
    }
}
