/*
 * Shows a paged list of events for the signed-in user or, when the launching intent carries a
 * user_identifier extra, for that other user. onCreate lays out the header and registers for
 * upload-progress broadcasts and bottom overscroll; onUserRestored loads the picture and fetches
 * the first page of 10, and each overscroll fetches the next page from mCurrentOffset. Every
 * network call goes through the single inherited mTask field, and onTaskResultSuccess picks its
 * branch by the type of mTask. mEventInFocus carries the chosen event across the delete
 * confirmation and across the two-step circle update, where circles are removed and then added.
 */
package uk.co.ee.soldatia.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.parchment.widget.adapterview.BottomOverscrollNotifier;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.adapters.TimelineAdapter;
import uk.co.ee.soldatia.async_tasks.event_tasks.AddCirclesToEventTask;
import uk.co.ee.soldatia.async_tasks.event_tasks.DeleteEventTask;
import uk.co.ee.soldatia.async_tasks.event_tasks.FetchEventInfoTask;
import uk.co.ee.soldatia.async_tasks.event_tasks.FetchTimelineTask;
import uk.co.ee.soldatia.async_tasks.event_tasks.RemoveCirclesFromEventTask;
import uk.co.ee.soldatia.fragments.OneVideoFragment;
import uk.co.ee.soldatia.fragments.PopupConfirmFragment;
import uk.co.ee.soldatia.helpers.DimensionsHandler;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.helpers.PicturesHelper;
import uk.co.ee.soldatia.helpers.SortUtils;
import uk.co.ee.soldatia.helpers.ViewManager;
import uk.co.ee.soldatia.models.EventModel;
import uk.co.ee.soldatia.models.task_params.EventParams;
import uk.co.ee.soldatia.models.task_results.FetchTimelineResult;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;
import uk.co.ee.soldatia.views.MyProfileLinesPad;
import uk.co.ee.soldatia.views.ScalingListView;

/**
 Shows the timeline of either the signed-in user or another user.
 */
public class TimelineActivity extends BaseSoldatiaActivity implements AdapterView.OnItemClickListener,
        OneVideoFragment.OnDetachListener, PopupConfirmFragment.OnConfirmListener, BottomOverscrollNotifier.OnOverscrollListener {

    /**
     * Logging tag, used when the videos counter text cannot be parsed.
     */
    public static final String TAG = TimelineActivity.class.getSimpleName();

    /**
     * Request code for opening the replay screen; onActivityResult reloads an event only for this
     * code with RESULT_OK.
     */
    public static final int REQUEST_CODE_UPDATE_AFTER_REPLAY = 23;

    /**
     * Action that ProgressBroadcastReceiver filters on; matching broadcasts carry identifier,
     * progress and uploaded_earlier extras.
     */
    public static final String BROADCAST_PROGRESS_ACTION = "uk.co.ee.soldatia.progress_broadcast_action";

    /**
     * Extra telling the replay screen to hand the event identifier back as its result on back
     * press.
     */
    public static final String KEY_UPDATE_AFTER_REPLAY = "update-after-replay";

    private ScalingListView mListView;

    private TextView mTvTitle, mTvViewsCount, mTvVideosCount;

    /**
     * Horizontal margins computed once in positionViews and shared with the header lines pad, so
     * the drawn lines match the views.
     */
    private int mSideMargTv, mLeftMargBtnVid, mRightMargBtnComm;

    private ImageView mIvBlur, mIvUserPic, mIvCommentsBtn, mIvVideosBtn;

    /**
     * Starts true and becomes false only when restoreUserToViewData finds another user's
     * identifier; onUserRestored sets it again from mUserToView.
     */
    private boolean mMine = true;

    private TimelineAdapter mAdapter;

    /**
     * Set before a delete or circle task starts and read again when that task's result arrives.
     */
    private EventModel mEventInFocus;

    private ProgressBroadcastReceiver mReceiver;

    /**
     * Null when the signed-in user's own timeline is shown.
     */
    private UserToViewData mUserToView;

    /**
     * Total events received over all pages; the next overscroll fetch starts at this offset.
     */
    private int mCurrentOffset;

    /**
     * Keeps overscroll to one page request in flight; it is cleared only when a later page arrives
     * successfully.
     */
    private boolean mFetchingMoreTimeline = false;

    /**
     * Last list row that was visible when the screen was paused.
     */
    private int mLastScrolledPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        // findViews must run first, because positionViews, setFonts and restoreUserToViewData all
        // use the fields it fills.
        findViews();
        positionViews();
        setFonts();

        registerProgressBroadcastReceiver();

        BottomOverscrollNotifier.getInstance().setOnOverscrollListener(this);
        // Runs after findViews, since it writes the other user's name into mTvTitle.
        restoreUserToViewData();
    }

    private void restoreUserToViewData() {
        Intent intent = getIntent();
        String identifier = intent.getStringExtra("user_identifier");
        // Without user_identifier the other extras are ignored and the own timeline stays
        // selected.
        if (identifier != null) {
            mUserToView = new UserToViewData();
            mUserToView.identifier = identifier;
            mUserToView.fbId = intent.getStringExtra("contact_identifier");
            mUserToView.name = intent.getStringExtra("user_name");
            mUserToView.imageLink = intent.getStringExtra("image_link");

            mTvTitle.setText(mUserToView.name);
            mMine = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(mReceiver);
        // Clears the static circle list held by OneVideoFragment when this screen goes away.
        OneVideoFragment.sCircles = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mListView != null) {
            mLastScrolledPosition = mListView.getLastVisiblePosition();
        }
    }

    private void findViews() {
        mTvTitle = (TextView) findViewById(R.id.amp_my_profile);
        mTvViewsCount = (TextView) findViewById(R.id.amp_tv_comments_count);
        mTvVideosCount = (TextView) findViewById(R.id.amp_tv_videos_count);
        mIvCommentsBtn = (ImageView) findViewById(R.id.amp_iv_comments_btn);
        mIvVideosBtn = (ImageView) findViewById(R.id.amp_iv_videos_btn);
        mListView = (ScalingListView) findViewById(R.id.amp_list);
        mIvBlur = (ImageView) findViewById(R.id.amp_iv_blur);
        mIvUserPic = (ImageView) findViewById(R.id.amp_iv_userpic);
    }

    private void setFonts() {
        FontsManager.setFont(mTvTitle, FontsManager.getMontserratRegular());
        FontsManager.setFont(mTvViewsCount, FontsManager.getMontserratRegular());
        FontsManager.setFont(mTvVideosCount, FontsManager.getMontserratRegular());
    }

    private void positionViews() {
        int screenWidth = DimensionsHandler.getScreenWidthPixels(this);
        int userPicSide = (int) getResources().getDimension(R.dimen.amp_user_pic);

        // Space on each side of the centred user picture. With a 1080 px screen and a 200 px
        // picture: 540 - 100 = 440, so the text margin is 57, the videos button margin 237 and the
        // comments button margin 281, each cast down from 57.2, 237.6 and 281.6.
        int halfWidthExclude = (screenWidth / 2) - (userPicSide / 2);

        mSideMargTv = (int) (halfWidthExclude * 0.13);
        mLeftMargBtnVid = (int) (halfWidthExclude * 0.54);
        mRightMargBtnComm = (int) (halfWidthExclude * 0.64);

        // just set left and right margs
        ((RelativeLayout.LayoutParams) mTvVideosCount.getLayoutParams()).leftMargin = mSideMargTv;
        ((RelativeLayout.LayoutParams) mTvViewsCount.getLayoutParams()).rightMargin = mSideMargTv;
        ((RelativeLayout.LayoutParams) mIvVideosBtn.getLayoutParams()).leftMargin = mLeftMargBtnVid;
        ((RelativeLayout.LayoutParams) mIvCommentsBtn.getLayoutParams()).rightMargin = mRightMargBtnComm;

        MyProfileLinesPad linesPad = (MyProfileLinesPad) findViewById(R.id.amp_lines_pad);
        linesPad.initMargins(mSideMargTv, mLeftMargBtnVid, mRightMargBtnComm);
    }

    /**
     * Sorts in place, then builds the adapter and click listener on the first non-empty list and
     * swaps items on later ones. A null or empty list installs a new empty adapter that is not
     * stored in mAdapter and has no click listener.
     */
    private void prepareListView(List<EventModel> events) {
        if (events != null && events.size() > 0) {
            SortUtils.sortEventsForTimeline(events);
            if (mAdapter == null) {
                mAdapter = new TimelineAdapter(this, events, mMine);
                mListView.setOnItemClickListener(this);
                mListView.setAdapter(mAdapter);
            } else {
                mAdapter.replaceItems(events);
                mAdapter.notifyDataSetChanged();
            }
        } else {
            mListView.setAdapter(new TimelineAdapter(this, new ArrayList<EventModel>(), mMine));
        }
    }

    public void onAddEventClick(View v) {
        startActivity(new Intent(this, AddEventActivity.class));
    }

    @Override
    public void onTaskResultSuccess(ResultSuccess resultSuccess) {
        Object content = resultSuccess.getContent();
        // mTask holds only the latest task, so its type decides which result this is, and the
        // content type is checked before casting.
        if (mTask instanceof FetchTimelineTask && content instanceof FetchTimelineResult) {
            FetchTimelineResult fetchTimelineResult = (FetchTimelineResult) content;
            // Advances the paging offset by what actually arrived; with pages of 10 it goes 10, 20
            // and so on.
            mCurrentOffset += fetchTimelineResult.getEventsFetched();
            List<EventModel> events = fetchTimelineResult.getEvents();

            // Offset 0 is the first page, which carries the view and video totals and rebuilds the
            // list; later pages are appended.
            if (((FetchTimelineTask) mTask).getOffset() == 0) {
                int watchesAmount = fetchTimelineResult.getViewsCount();
                int videosAmount = fetchTimelineResult.getVideosCount();

                updateCounterViews(videosAmount, watchesAmount);
                prepareListView(events);
            } else {
                mAdapter.addEvents(events);
                mFetchingMoreTimeline = false;
            }
        }
        else if(mTask instanceof DeleteEventTask) {
            String eventId = mEventInFocus.getIdentifier();
            // Removes the event from whichever adapter the list is showing, then lowers the videos
            // counter shown on screen.
            TimelineAdapter adapter = (TimelineAdapter) mListView.getAdapter();
            adapter.removeEvent(eventId);
            decrementCounter();
            onBackPressed();
        }
        else if(mTask instanceof RemoveCirclesFromEventTask) {
            // Second step of a circle change: the remove step has succeeded, and mEventInFocus
            // already holds the new circle ids, which are added now.
            mTask = new AddCirclesToEventTask(
                    this, new EventParams()
                            .setCircleIds(mEventInFocus.getCircleIds())
                            .setEventIdentifier(mEventInFocus.getIdentifier()));
            mTask.execute();
        }
        else if(mTask instanceof AddCirclesToEventTask) {
            // Refreshes the row only once both steps have succeeded.
            if(mEventInFocus != null) {
                mAdapter.updateEvent(mEventInFocus);
            }
        }
        else if(mTask instanceof FetchEventInfoTask && content instanceof EventModel) {
            EventModel event = (EventModel) content;
            mAdapter.updateEvent(event);
        }
    }

    private void updateCounterViews(int videosAmount, int viewsAmount) {
        mTvVideosCount.setText(String.valueOf(videosAmount));
        mTvViewsCount.setText(String.valueOf(viewsAmount));
    }

    private void decrementCounter() {
        // Reads the count back from the screen. It never drops below 0, and text that is not a
        // number is logged and left unchanged.
        String videosCountString = mTvVideosCount.getText().toString();
        try {
            int videosCount = Integer.parseInt(videosCountString);
            if(videosCount > 0) {
                mTvVideosCount.setText(String.valueOf(--videosCount));
            }
        } catch (Exception e) {
            Logger.e(TAG, Log.getStackTraceString(e));
        }
    }

    private void fetchTimeline(int offset, int limit, boolean mine) {
        // The branch follows the mMine field, not the mine argument; with mMine false, mUserToView
        // must be set.
        if (mMine) {
            mTask = new FetchTimelineTask(this, offset, limit);
        } else {
            mTask = new FetchTimelineTask(this, offset, limit, mUserToView.identifier);
        }
        mTask.execute();
    }

    private void fetchEventInfo(String eventId) {
        mTask = new FetchEventInfoTask(this, eventId);
        mTask.execute();
    }

    public void onDeleteClick(View v) {
        // The clicked view's tag holds its event, which is kept so onOkClick knows what to delete.
        EventModel event = (EventModel) v.getTag();
        if (event != null) {
            mEventInFocus = event;
            ViewManager.openFragment(
                    new PopupConfirmFragment(), "confirm_fragment", this,
                    R.anim.fadein, 0, 0, R.anim.fadeout,
                    R.id.rel_holder);
        }
    }

    @Override
    public void onOkClick() {
        // With no event chosen, confirming only backs out.
        if (mEventInFocus == null) {
            onBackPressed();
        } else {
            String eventIdentifier = mEventInFocus.getIdentifier();
            mTask = new DeleteEventTask(this, new EventParams()
                    .setEventIdentifier(eventIdentifier));
            mTask.execute();
        }
    }

    @Override
    public void onCancelClick() {

    }

    public void onVideoSettingsClick(View v) {
        EventModel event = (EventModel) v.getTag();
        // The list is hidden while the settings fragment fills fragment_holder.
        findViewById(R.id.fragment_holder).setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        ViewManager.openFragment(
                OneVideoFragment.createInstance(event), "", this,
                R.anim.slide_down, 0, 0, R.anim.slide_up,
                R.id.fragment_holder);
    }

    private void registerProgressBroadcastReceiver() {
        mReceiver = new ProgressBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(BROADCAST_PROGRESS_ACTION);
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onUserRestored() {
        super.onUserRestored();
        // Recomputed here because the user data may be restored after onCreate.
        mMine = mUserToView == null;
        if (mMine) {
            String fbId = mUser.getSocialUserId();
            PicturesHelper.setFbUserPic(fbId, 100, this, mIvUserPic, null);
        } else {
            String imageLink = mUserToView.imageLink;
            PicturesHelper.setEpgPic(imageLink, this, mIvUserPic);
        }
        // First page: offset 0 and 10 events, the same page size that overscroll uses.
        fetchTimeline(0, 10, mMine);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores positions past the adapter's items.
        if (position < mAdapter.getCount()) {
            EventModel event = (EventModel) mAdapter.getItem(position);
            Intent intent = new Intent(this, ReplayActivity.class);
            intent.putExtra("identifier", event.getIdentifier());
            intent.putExtra("status", event.getStatus());
            intent.putExtra("mp4Link", event.getStreamingLink());
            intent.putExtra("is_mine", mMine);
            intent.putExtra(KEY_UPDATE_AFTER_REPLAY, true);
            startActivityForResult(intent, REQUEST_CODE_UPDATE_AFTER_REPLAY);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_UPDATE_AFTER_REPLAY && resultCode == RESULT_OK) {
            // The replay screen returns the identifier of the event it showed, and only that event
            // is fetched again and updated in its row.
            fetchEventInfo(data.getStringExtra("identifier"));
        }
    }

    @Override
    public void onVideoSettingsFragmentDetached(List<Integer> newCircles, EventModel event) {
        // The remove task is built from the circle ids still on the event. The ids are replaced
        // with newCircles only afterwards, so the add step that follows reads the new ones.
        mEventInFocus = event;
        mTask = new RemoveCirclesFromEventTask(
                this, new EventParams()
                .setCircleIds(event.getCircleIds())
                .setEventIdentifier(event.getIdentifier()));
        mTask.execute();

        mEventInFocus.setCircleIds(newCircles);
    }

    @Override
    public void onOverscroll(int scrollDisplacement) {
        if(!mFetchingMoreTimeline) {
            // A later page runs without the centred progress bar.
            setShowProgressBarInCenter(false);
            /* Don't fetch if previous didn't finish yet... */
            fetchTimeline(mCurrentOffset, 10, mMine);
            mFetchingMoreTimeline = true;
        }
    }

    /**
     * Passes upload progress to the OneVideoFragment in fragment_holder; when no such fragment is
     * shown, the broadcast is dropped.
     */
    private class ProgressBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String identifier      = intent.getStringExtra("identifier");
            int    percentage      = intent.getIntExtra("progress", 0);
            long   uploadedEarlier = intent.getLongExtra("uploaded_earlier", 0);

            OneVideoFragment fragment = (OneVideoFragment)
                    getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
            if (fragment != null) {
                fragment.updateUploadProgress(identifier, uploadedEarlier, percentage);
            }
        }
    }

    /**
     * Another user's details, copied from the launching intent's extras.
     */
    private class UserToViewData {
        String identifier;
        String fbId;
        String name;
        String imageLink;
    }
}
