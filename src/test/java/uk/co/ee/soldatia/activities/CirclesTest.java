/*
 * Drives the circles screen, the one-circle screen with its contact picker, and the home screen
 * under Robolectric against StubServer, checking both the views and the server's own state and
 * request log. Each test seeds the server's state straight from the test thread, then acts through
 * clicks, raw touches and synthetic drag events, and waits with TestSupport.waitFor, which pumps
 * the main looper until a condition holds. setUp has to run first: it resets the server, stores
 * the returning user, marks the phone logged in and installs AddressBook as the contacts provider.
 * Test-thread reads and writes of the server's circle lists are done while synchronized on
 * mServer.state.
 */
package uk.co.ee.soldatia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.concurrent.Callable;

import stubserver.EventsApi;
import stubserver.State;
import stubserver.StubServer;
import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.TestSupport;
import uk.co.ee.soldatia.helpers.SharedPrefs;
import uk.co.ee.soldatia.helpers.circle_utils.CirclesFactory;
import uk.co.ee.soldatia.models.data.CurrentUserModel;
import uk.co.ee.soldatia.views.CustomProgressBar;
import uk.co.ee.soldatia.views.circles.CircleVisual;
import uk.co.ee.soldatia.views.circles.CirclesPad;

/**
 * The home screen's scheduled stream and the circles screens, driven as a person would against the
 * replacement server, by a user who logged in before.
 */
@RunWith(RobolectricTestRunner.class)
public class CirclesTest {

    /**
     * The user's own number. It is the member identifier in the friend's circle and the address
     * the scheduled-stream test expects the SMS to be sent to.
     */
    private static final String PHONE = "+447700900001";
    private StubServer mServer;
    /**
     * The same object that setUp stores in mServer.state.users, so circlesOf(mUser) reaches the
     * live list the server edits rather than a copy.
     */
    private JsonObject mUser;

    /** The phone's address book: name, number, lookup key. */
    public static class AddressBook extends ContentProvider {
        /**
         * Row order sets each contact's numeric id (row index plus one) and the order the picker
         * lists them in; the picker test expects all three rows.
         */
        static final String[][] ROWS = {{"Ann Lee", "+447700900101", "k1"}, {"Bob Ray", "+447700900102", "k2"},
                {"Cat Fox", "+447700900103", "k3"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes whatever projection the app asks for, so its columns always match
            // the query, whichever columns that is.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the phone-number URI yields rows; any other URI gets an empty cursor with the
            // requested columns.
            if (uri.equals(Phone.CONTENT_URI)) {
                for (int i = 0; i < ROWS.length; i++) {
                    Object[] row = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        String column = projection[c];
                        // Name, number and lookup key come from the row; every other requested
                        // column, such as the row id, gets the row index plus one, so the three
                        // contacts read as ids 1, 2 and 3.
                        row[c] = column.equals(Phone.DISPLAY_NAME) ? ROWS[i][0] : column.equals(Phone.NUMBER) ? ROWS[i][1]
                                : column.equals(Phone.LOOKUP_KEY) ? ROWS[i][2] : (Object) (i + 1);
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        /**
         * Returning true tells the framework the provider loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes are not supported: insert gives no URI, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // The server is reset right after start, so a test begins without the users, circles,
        // events or logged requests an earlier test left.
        mServer = StubServer.start();
        mServer.reset();
        // A returning user: confirmed on the server, logged in on the phone. Each screen restores the
        // session itself (Facebook sign-in, POST /user, devices) as the app does on start.
        mUser = new JsonObject();
        mUser.addProperty("user_identifier", "user-circles");
        mUser.addProperty("_socialNetworkUserId", "100000000000001");
        // A stream length in seconds is part of the user record the app reads back on sign-in.
        mUser.addProperty("stream_length", 600);
        mUser.add("devices", new JsonArray());
        JsonArray phones = new JsonArray();
        JsonObject phone = new JsonObject();
        phone.addProperty("number", PHONE);
        phones.add(phone);
        mUser.add("phone_numbers", phones);
        // Keyed by the same identifier the app gets back, so the server finds this record when the
        // screen restores the session.
        mServer.state.users.put("user-circles", mUser);
        SharedPrefs.putLoggedIn(true);
        CurrentUserModel.getInstance().setFacebookAccessToken(null);
        // Registering under the contacts authority routes the picker's phone-number queries to
        // AddressBook instead of the empty default provider.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void createCircleShowsItsBubble_emptyAndDuplicateNamesAreRefused() {
        CirclesActivity activity = Robolectric.buildActivity(CirclesActivity.class).setup().get();
        CirclesPad pad = activity.findViewById(R.id.ac_rel_circles_pad);
        // Two bubbles is the starting count for a user with no circles of their own.
        waitFor("the me and facebook bubbles", () -> pad.getVisibility() == View.VISIBLE && pad.getCirclesNumber() == 2);

        enterCircleName(activity, "Family");
        // Each bubble is tagged with its circle's name, which is how it is found here and in the
        // drag test.
        waitFor("the new bubble", () -> pad.getVisibility() == View.VISIBLE && pad.findViewWithTag("Family") != null);
        CircleVisual bubble = pad.findViewWithTag("Family");
        // A fresh circle has no members, so its count badge reads zero.
        assertEquals("0", ((TextView) bubble.findViewById(CirclesFactory.MEMBERS_COUNT_ID)).getText().toString());
        assertNotNull(circleNamed("Family"));
        // Kept so the duplicate attempt below can be shown to send no create request at all.
        int posts = count("POST /api/v1/circle");

        // An empty name leaves the popup open.
        enterCircleName(activity, "");
        // The name field is still in the hierarchy, which means the popup stayed open.
        assertNotNull(activity.findViewById(R.id.fpcn_et_name));
        // The popup is closed by hand so the next enterCircleName opens a fresh one.
        activity.findViewById(R.id.fpcn_iv_close).performClick();
        idle();

        // A name in use is refused with a toast.
        enterCircleName(activity, "Family");
        assertEquals(activity.getString(R.string.circle_name_present), ShadowToast.getTextOfLatestToast());
        // The refusal is decided on the phone: the count of create requests has not moved.
        assertEquals(posts, count("POST /api/v1/circle"));
    }

    @Test
    public void renameAddTwoContactsAndRemoveOneBySwipe() {
        // The circle exists on the server before the screen opens; the intent carries its id and
        // name as extras.
        int id = seedCircle("Family");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneCircleActivity.class)
                .putExtra("id", id).putExtra("name", "Family");
        OneCircleActivity circle = Robolectric.buildActivity(OneCircleActivity.class, intent).setup().get();
        TextView name = circle.findViewById(R.id.aoc_tv_circle_name);
        waitFor("the circle", () -> "Family".contentEquals(name.getText()));

        // Tapping the top bar puts the name into edit mode, and the plus button then confirms the
        // rename. The same button opens the picker once editing is over.
        circle.findViewById(R.id.aoc_rel_top_bar).performClick();
        ((EditText) circle.findViewById(R.id.aoc_et_circle_name)).setText("Cousins");
        circle.findViewById(R.id.aoc_iv_plus).performClick();
        waitFor("the rename", () -> name.getVisibility() == View.VISIBLE && circleNamed("Cousins") != null);
        assertEquals("Cousins", name.getText().toString());

        // The picker lists the address book; the search narrows it; two contacts are checked.
        circle.findViewById(R.id.aoc_iv_plus).performClick();
        // Robolectric records the picker's intent but does not start it, so the picker is built by
        // hand from that intent.
        Intent pickerIntent = shadowOf(circle).getNextStartedActivityForResult().intent;
        OneCircleActivity picker = Robolectric.buildActivity(OneCircleActivity.class, pickerIntent).setup().get();
        ListView contacts = picker.findViewById(R.id.aoc_list);
        // Three rows is the whole AddressBook.
        waitFor("the address book", () -> contacts.getVisibility() == View.VISIBLE && contacts.getChildCount() == 3);
        ((EditText) picker.findViewById(R.id.locstp_et_search)).setText("ann");
        // The search text leaves one matching row out of three.
        waitFor("the search", () -> contacts.getChildCount() == 1);
        rowOf(contacts, "Ann Lee").performClick();
        // Clearing the search brings back all three rows; the first contact's check mark has to
        // survive this, since two members arrive below.
        picker.findViewById(R.id.locstp_et_clear_btn).performClick();
        waitFor("the whole list", () -> contacts.getChildCount() == 3);
        rowOf(contacts, "Cat Fox").performClick();
        picker.findViewById(R.id.locstp_tv_add).performClick();
        waitFor("the picker to close", picker::isFinishing);
        // The picker ends with RESULT_OK before its result is passed back.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // The result is delivered by hand, as Robolectric does not return it to the caller on its
        // own.
        shadowOf(circle).receiveResult(pickerIntent, Activity.RESULT_OK, null);
        ListView members = circle.findViewById(R.id.aoc_list);
        waitFor("the two members", () -> members.getVisibility() == View.VISIBLE && members.getChildCount() == 2);
        // The server now holds both contacts as members of the renamed circle.
        assertEquals(2, membersOf(circleNamed("Cousins")).size());
        // The number shown for the third contact is its AddressBook number.
        assertEquals("+447700900103", ((TextView) rowOf(members, "Cat Fox").findViewById(R.id.roc_tv_phonenum)).getText().toString());

        // Cancel closes the row and keeps the member; OK removes it.
        View surface = ((ViewGroup) rowOf(members, "Cat Fox")).getChildAt(1);
        swipeLeft(rowOf(members, "Cat Fox"));
        waitFor("the confirmation", () -> circle.findViewById(R.id.fcp_tv_cancel) != null);
        circle.findViewById(R.id.fcp_tv_cancel).performClick();
        waitFor("the row to close", () -> surface.getTranslationX() == 0 && circle.findViewById(R.id.fcp_tv_ok) == null);
        swipeLeft(rowOf(members, "Ann Lee"));
        waitFor("the confirmation", () -> circle.findViewById(R.id.fcp_tv_ok) != null);
        circle.findViewById(R.id.fcp_tv_ok).performClick();
        // Waits until both the server and the list have dropped to one member, so the UI and the
        // stored circle agree.
        waitFor("one member left", () -> membersOf(circleNamed("Cousins")).size() == 1 && members.getChildCount() == 1);
        assertNotNull(rowOf(members, "Cat Fox"));
    }

    @Test
    public void aCircleGoneFromTheServerIsToldByToast() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneCircleActivity.class)
                .putExtra("id", 999).putExtra("name", "Gone");
        OneCircleActivity circle = Robolectric.buildActivity(OneCircleActivity.class, intent).setup().get();
        waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(circle.getString(R.string.circle_does_not_exist)));
    }

    @Test
    public void homeShowsBadgeAndLiveStream_menuOpensScreens() {
        // A friend streams live to a circle holding this user, who hears of it as a notification.
        JsonObject friend = new JsonObject();
        friend.addProperty("user_identifier", "user-friend");
        mServer.state.users.put("user-friend", friend);
        JsonObject circle = new JsonObject();
        // nextId hands out the circle's id from the server's own counter, so it cannot clash with
        // circles the server creates.
        circle.addProperty("id", mServer.state.nextId());
        circle.addProperty("name", "Pals");
        // Marked as the friend's default circle, the one a live stream goes to.
        circle.addProperty("is_default", true);
        JsonObject member = new JsonObject();
        member.addProperty("first_name", "Local");
        member.addProperty("last_name", "User");
        member.addProperty("identifier", PHONE);
        // The member's user_identifier ties this circle to the test user, which is what makes the
        // friend's event reach them.
        member.addProperty("user_identifier", "user-circles");
        JsonArray members = new JsonArray();
        members.add(member);
        circle.add("members", members);
        mServer.state.circlesOf(friend).add(circle);
        JsonArray shared = new JsonArray();
        shared.add(circle.get("id"));
        // NOW gives the event live status; it is shared with the friend's circle by id, so the
        // server notifies the test user.
        JsonObject live = EventsApi.addEvent(mServer.state, friend, "Live", EventsApi.date(OffsetDateTime.now()), EventsApi.NOW, shared);

        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        TextView badge = home.findViewById(R.id.am_tv_notifications_count);
        // One pending notification, the live stream, shows as a badge reading 1.
        waitFor("the updates", () -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText()));
        assertEquals("1 " + home.getString(R.string.stream), ((TextView) home.findViewById(R.id.am_tv_top_info)).getText().toString());
        assertEquals(home.getString(R.string.available), ((TextView) home.findViewById(R.id.am_tv_middle_info)).getText().toString());

        // A down event on the centre area alone is enough to open the live stream.
        touch(home.findViewById(R.id.am_v_touch_center), MotionEvent.ACTION_DOWN, 10, 10);
        Intent replay = started(home);
        assertEquals(ReplayActivity.class.getName(), replay.getComponent().getClassName());
        assertEquals(State.str(live, "event_identifier"), replay.getStringExtra("identifier"));
        // The default here is true, so a false read proves the extra was set, because the stream
        // belongs to the friend.
        assertFalse(replay.getBooleanExtra("is_mine", true));

        home.findViewById(R.id.am_iv_userpic).performClick();
        assertEquals(TimelineActivity.class.getName(), started(home).getComponent().getClassName());
        badge.performClick();
        assertEquals(NotificationsActivity.class.getName(), started(home).getComponent().getClassName());
        View right = home.findViewById(R.id.am_v_touch_right);
        // The right area needs both down and up before it opens the circles screen.
        touch(right, MotionEvent.ACTION_DOWN, 10, 10);
        touch(right, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(CirclesActivity.class.getName(), started(home).getComponent().getClassName());

        home.onBackPressed();
        // Back on the home screen asks before exiting instead of closing at once.
        waitFor("the exit question", () -> home.findViewById(R.id.tv_message) != null);
        assertEquals(home.getString(R.string.exit_confirm), ((TextView) home.findViewById(R.id.tv_message)).getText().toString());
    }

    @Test
    public void dragCameraMakesDefault_dragToBinDeletes() {
        seedCircle("Family");
        seedCircle("Work");
        CirclesActivity activity = Robolectric.buildActivity(CirclesActivity.class).setup().get();
        CirclesPad pad = activity.findViewById(R.id.ac_rel_circles_pad);
        // Four bubbles: "me", "facebook" and the two seeded circles.
        waitFor("four bubbles", () -> pad.getVisibility() == View.VISIBLE && pad.getCirclesNumber() == 4);

        View camera = ((View) pad.findViewWithTag("me")).findViewById(CirclesFactory.CAMERAVIEW_ID);
        // The down event on the camera starts the app's drag; dropOn then plays the system's drag
        // events over the target.
        touch(camera, MotionEvent.ACTION_DOWN, 5, 5);
        dropOn(activity, pad.findViewWithTag("Family"));
        // The wait also requires the spinner to be gone, so the default flag and the finished
        // update are both settled.
        waitFor("the new default", () -> circleNamed("Family").get("is_default").getAsBoolean() && !spinning(activity));
        // Only one circle stays default: "me" loses the flag when the other circle gains it.
        assertFalse(circleNamed("me").get("is_default").getAsBoolean());
        assertEquals(View.VISIBLE, ((View) pad.findViewWithTag("Family")).findViewById(CirclesFactory.CAMERAVIEW_ID).getVisibility());

        // A long press starts a bubble drag and turns the add button into a delete target, shown
        // by its label.
        assertTrue(((View) pad.findViewWithTag("Work")).performLongClick());
        assertEquals(activity.getString(R.string.delete_circle),
                ((TextView) activity.findViewById(R.id.ac_tv_add_circle)).getText().toString());
        dropOn(activity, activity.findViewById(R.id.ac_rel_add_button));
        // The bubble count drops from four to three once the server has deleted the circle.
        waitFor("the bubble to go", () -> pad.getVisibility() == View.VISIBLE && pad.getCirclesNumber() == 3);
        assertEquals(null, circleNamed("Work"));
    }

    @Test
    public void scheduleStreamFromHomeScreen() {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // A GONE badge means the updates came back with nothing pending.
        waitFor("the updates", () -> home.findViewById(R.id.am_tv_notifications_count).getVisibility() == View.GONE);

        View bottom = home.findViewById(R.id.am_v_touch_bottom);
        // A push arrives while the dialog's circles are fetched, and the updates are fetched too
        // before the server answers.
        synchronized (mServer.state) {
            touch(bottom, MotionEvent.ACTION_DOWN, 10, 10);
            touch(bottom, MotionEvent.ACTION_UP, 10, 10);
            // The push is sent as a c2dm RECEIVE broadcast for the app's package, with a message
            // and an empty JSON data payload.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .addCategory(home.getPackageName()).putExtra("message", "Ann shared an event").putExtra("data", "{}"));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        }
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_future_event_event_name)).setText("Match");
        // One press of the plus sets a start about thirty minutes ahead.
        dialog.findViewById(R.id.dialog_future_event_begin_in_plus).performClick();
        dialog.findViewById(R.id.dialog_future_event_alert_via_sms).performClick();
        dialog.findViewById(R.id.dialog_future_event_done).performClick();

        waitFor("the event", () -> mServer.state.events.size() == 1);
        JsonObject event = mServer.state.events.values().iterator().next();
        assertEquals("Match", State.str(event, "name"));
        // Whole minutes between the stored start and now, rounded down; a few seconds' delay turns
        // 1800 s into 1790 s, which is 29, so both 29 and 30 pass.
        long minutes = (OffsetDateTime.parse(State.str(event, "start_date")).toEpochSecond() - Instant.now().getEpochSecond()) / 60;
        assertTrue(minutes == 29 || minutes == 30);
        // With no other choice made, the event goes to the user's "me" circle.
        assertEquals(circleNamed("me").get("id"), event.getAsJsonArray("circles").get(0).getAsJsonObject().get("id"));
        // Picking SMS alerts sends a text to the user's own number.
        assertEquals(PHONE, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

        TextView time = home.findViewById(R.id.am_tv_count_down_timer_time);
        // The countdown reads minutes and seconds, e.g. "29:58".
        waitFor("the countdown", () -> home.findViewById(R.id.am_count_down_holder).getVisibility() == View.VISIBLE
                && time.getText().toString().matches("(29|30):\\d\\d"));
        assertTrue(mServer.requests().contains("POST /api/v1/event"));
    }

    private static Intent started(Activity activity) {
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes what it returns, so successive calls yield screens in the
        // order they were started.
        waitFor("a screen to open", () -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }

    private void enterCircleName(CirclesActivity activity, String name) {
        activity.findViewById(R.id.ac_rel_add_button).performClick();
        // Idling lets the popup appear before its name field is looked up.
        idle();
        ((EditText) activity.findViewById(R.id.fpcn_et_name)).setText(name);
        activity.findViewById(R.id.fpcn_tv_ok).performClick();
        // Idling after OK runs the popup's handling before the caller checks the result.
        idle();
    }

    /** A circle of the user's, put on the server as the app would have made it before. */
    private int seedCircle(String name) {
        JsonObject circle = new JsonObject();
        int id = mServer.state.nextId();
        circle.addProperty("id", id);
        circle.addProperty("name", name);
        circle.addProperty("is_default", false);
        circle.add("members", new JsonArray());
        // The server's list is changed only under the lock on mServer.state.
        synchronized (mServer.state) {
            mServer.state.circlesOf(mUser).add(circle);
        }
        return id;
    }

    private JsonObject circleNamed(String name) {
        synchronized (mServer.state) {
            for (JsonObject circle : mServer.state.circlesOf(mUser)) {
                if (name.equals(State.str(circle, "name"))) {
                    // A deep copy is returned, so the snapshot never changes under the caller; a
                    // waitFor must call again to see updates. It gives null when no circle has the
                    // name.
                    return circle.deepCopy();
                }
            }
        }
        return null;
    }

    private static JsonArray membersOf(JsonObject circle) {
        return circle.getAsJsonArray("members");
    }

    private int count(String request) {
        int n = 0;
        // Requests are logged as "METHOD path" strings and counted only on exact match.
        for (String r : mServer.requests()) {
            if (r.equals(request)) {
                n++;
            }
        }
        return n;
    }

    private static View rowOf(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Names are trimmed before comparing, so padding in the row text does not matter.
            if (((TextView) row.findViewById(R.id.roc_tv_name)).getText().toString().trim().equals(name)) {
                return row;
            }
        }
        // A missing row fails the test at once instead of returning null.
        throw new AssertionError("no row " + name);
    }

    private static void swipeLeft(View row) {
        // The finger starts 10 px from the right edge at mid-height and moves left in five equal
        // steps. For a 500 px row, x is 490, the moves go to 392, 294, 196, 98 and 0, and the lift
        // is at 0.
        int y = row.getHeight() / 2;
        int x = row.getWidth() - 10;
        touch(row, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 5; step++) {
            touch(row, MotionEvent.ACTION_MOVE, x - step * x / 5, y);
        }
        touch(row, MotionEvent.ACTION_UP, 0, y);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the zero is the meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Events from obtain are pooled, so each is recycled after dispatch.
        event.recycle();
    }

    /** What the system sends to the window while a drag started by the app ends over the target. */
    private static void dropOn(Activity activity, View target) {
        // Drag events go to the decor view, which passes them down to the views under the given
        // point.
        View window = activity.getWindow().getDecorView();
        int[] at = new int[2];
        target.getLocationInWindow(at);
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(at[0] + target.getWidth() / 2f).setY(at[1] + target.getHeight() / 2f).build());
        // STARTED, DROP and ENDED are sent in the order the system uses, so listeners that set up
        // on start and clear up on end both run.
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).build());
    }

    /** Whether the app's progress spinner still covers the screen. */
    private static boolean spinning(Activity activity) {
        return activity.findViewById(CustomProgressBar.PROGRESS_BAR_ID) != null;
    }

    private static void idle() {
        // Runs only the messages already due, without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, Callable<Boolean> condition) {
        // Routes every wait through TestSupport, so all waits share its ten-second limit.
        TestSupport.waitFor(what, condition);
    }
}
