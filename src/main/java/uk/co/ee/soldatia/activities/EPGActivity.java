/*
 * Shows a guide of events in a pull-to-refresh list. The guide is loaded with FetchEventsTask once
 * the user is restored, then sorted with SortUtils before it reaches EPGEventsAdapter. Each
 * background task is held in the shared mTask field, and onTaskResultSuccess picks a branch from
 * that task's type: a full fetch builds or replaces the list, another BaseEventTask reloads the
 * guide, and FetchMoreEventsTask adds events after a pull. Swiping a row open asks for
 * confirmation in PopupConfirmFragment before DeleteEventTask runs, and tapping an event that is
 * not upcoming opens ReplayActivity, whose result can remove that event locally.
 */
package uk.co.ee.soldatia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.adapters.EPGEventsAdapter;
import uk.co.ee.soldatia.async_tasks.event_tasks.BaseEventTask;
import uk.co.ee.soldatia.async_tasks.event_tasks.DeleteEventTask;
import uk.co.ee.soldatia.async_tasks.event_tasks.FetchEventsTask;
import uk.co.ee.soldatia.async_tasks.event_tasks.FetchMoreEventsTask;
import uk.co.ee.soldatia.fragments.PopupConfirmFragment;
import uk.co.ee.soldatia.helpers.DimensionsHandler;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.SortUtils;
import uk.co.ee.soldatia.helpers.ViewManager;
import uk.co.ee.soldatia.models.CircleMember;
import uk.co.ee.soldatia.models.EventModel;
import uk.co.ee.soldatia.models.task_params.EventParams;
import uk.co.ee.soldatia.models.task_results.ResultError;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;
import uk.co.ee.soldatia.views.PullToRefresh;
import uk.co.ee.soldatia.views.swipe_layout.SwipeLayout;

/**
 * Class represents screen for the program guide of replays.
 *
 */
public class EPGActivity extends BasePullToRefreshActivity implements PullToRefresh.OnRefreshListener, AbsListView.OnScrollListener, EPGEventsAdapter.OnEventSwipeOpenListener, PopupConfirmFragment.OnConfirmListener, AdapterView.OnItemClickListener {

    /**
     * ReplayActivity is started with this code, and onActivityResult acts only on results that
     * carry it together with RESULT_OK.
     */
    private static final int REQUEST_CODE_DELETE_EVENT = 1;

    private TextView mTvScrollUp,
            mTvNoReplayAvailable;

    private EPGEventsAdapter mAdapter;
    /**
     * Identifier of the first row when a pull began, or null if no adapter existed then; after
     * more events load, the list is reselected at this event so the view stays on the same row.
     */
    private String mLastIdentifier;

    /**
     * Row and event from the last swipe-open, kept while the confirm popup is shown so that OK can
     * delete the event and cancel can close the row.
     */
    private SwipeLayout mCurrentDeleteLayout;

    private EventModel mCurrentDeleteEvent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg);
        findViews();
        setFonts();

        mListView.setOnScrollListener(this);
        mListView.setOnRefreshListener(this);
        // Blank footer, built by createListFooter, that adds empty space below the last row.
        mListView.getListView().addFooterView(createListFooter());
    }

    @Override
    public void onUserRestored() {
        super.onUserRestored();
        // The guide is fetched only after the base class has restored the user, not in onCreate.
        fetchEvents();
    }

    private void fetchEvents() {
        mTask = new FetchEventsTask(this);
        mTask.execute();
    }

    private void prepareList(List<EventModel> events) {
        // An empty result hides the scroll-up hint and shows the no-replay text instead of
        // building a list.
        if (events.size() == 0) {
            mTvScrollUp.setVisibility(View.GONE);
            mTvNoReplayAvailable.setVisibility(View.VISIBLE);
        } else if (mAdapter == null) {
            mTvNoReplayAvailable.setVisibility(View.GONE);
            // The adapter is built on the first non-empty result, with this activity as its
            // swipe-open listener; later results go to replaceItems.
            mAdapter = new EPGEventsAdapter(this, events, this);


            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);
            scrollToNowOnAir();
        } else {
            mAdapter.replaceItems(events);
            mAdapter.notifyDataSetChanged();
        }

    }

    private View createListFooter() {
        View view = new View(this);
        // Half the screen height, so a 1920 px screen gives a 960 px footer.
        int height = DimensionsHandler.getScreenHeightPixels(this) / 2;
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
        view.setLayoutParams(params);
        return view;
    }

    private void findViews() {
        mListView = (PullToRefresh) findViewById(R.id.aepg_list);
        mTvScrollUp = (TextView) findViewById(R.id.aepg_tv_scroll_up);
        mTvNoReplayAvailable = (TextView) findViewById(R.id.aepg_tv_no_replay_available);
    }

    private void setFonts() {
        FontsManager.setFont((TextView) findViewById(R.id.aepg_tv_program_guide), FontsManager.getMontserratRegular());
        FontsManager.setFont(mTvScrollUp, FontsManager.getMontserratRegular());
    }

    /**
     * Method scrolls the list view to request position.
     */
    private void scrollToNowOnAir() {
        // Selecting one row before the last past event leaves that event second from the top; for
        // example position 5 selects row 4. A result of 0 or less leaves the list where it is.
        int desiredPosition = mAdapter.findLastPastEventPosition();
        if (desiredPosition > 0)
            mListView.setSelection(desiredPosition - 1);
    }

    public void onAvatarClick(View v) {
        CircleMember owner = (CircleMember) v.getTag();
        Intent intent = new Intent(this, TimelineActivity.class);
        // Tapping the user's own avatar opens TimelineActivity with no extras; any other member's
        // identity is passed in the extras.
        if (!mUser.getUserIdentifier().equals(owner.getIdentifier())) {
            intent.putExtra("user_identifier", owner.getIdentifier());
            intent.putExtra("user_name", owner.getContactFirstName() + " " + owner.getContactLastName());
            intent.putExtra("contact_identifier", owner.getContactIdentifier());
            intent.putExtra("image_link", owner.getImageLink());
        }
        startActivity(intent);
    }

    @Override
    public void onTaskResultError(ResultError result) {
        if (mRefreshing) {
            // The pull spinner is stopped before the base class handles the error.
            mListView.onRefreshComplete();
        }
        super.onTaskResultError(result);
    }

    @Override
    public void onTaskResultSuccess(ResultSuccess resultSuccess) {
        // The branch depends on mTask still being the task whose result arrived; a task started
        // meanwhile replaces mTask.
        if (mTask instanceof FetchEventsTask) {
            List<EventModel> events = (List<EventModel>) resultSuccess.getContent();
            prepareList(SortUtils.sortEventsForEPG(events));
        } else if (mTask instanceof BaseEventTask) {
            // Another BaseEventTask result reloads the whole guide rather than editing the
            // adapter.
            fetchEvents();
        } else if (mTask instanceof FetchMoreEventsTask) {
            mListView.onRefreshComplete();
            List<EventModel> moreEvents = (List<EventModel>) resultSuccess.getContent();
            // With no adapter yet, the new events are sorted and go through prepareList; otherwise
            // they are added to the adapter unsorted.
            if (mAdapter == null) {
                prepareList(SortUtils.sortEventsForEPG(moreEvents));
            } else {
                mAdapter.addEvents(moreEvents);
            }
            // Reselects the row that was first before the pull.
            if (null != mLastIdentifier) {
                int requiredPosition = mAdapter.findPositionForIdentifier(mLastIdentifier);
                mListView.setSelection(requiredPosition);
            }
        }
    }

    /**
     * hidden records that the scroll-up hint has been faded out, so later scroll-state changes do
     * not animate it again.
     */
    boolean hidden = false,
            firstTimeHidden = false;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The first scroll-state change fades the hint out over 1000 ms.
        if (!hidden) {
            hideScrollUpLabel();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    private void showScrollUpLabel() {
        ViewManager.assignAlphaAnimation(mTvScrollUp, 0, 1, 1000);
        hidden = false;
    }

    private void hideScrollUpLabel() {
        ViewManager.assignAlphaAnimation(mTvScrollUp, 1, 0, 1000);
        hidden = true;
    }

    @Override
    public void onOkClick() {
        // Deletes the event saved by onOpened; a successful result reloads the guide through the
        // BaseEventTask branch.
        EventParams params = new EventParams().setEventIdentifier(mCurrentDeleteEvent.getIdentifier());
        mTask = new DeleteEventTask(this, params);
        mTask.execute();
    }

    @Override
    public void onCancelClick() {
        if (null != mCurrentDeleteLayout) {
            // Closes the swiped row with animation, leaving the event in place.
            mCurrentDeleteLayout.close(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Any open swipe row is closed before the activity finishes.
        onCancelClick();
        super.onBackPressed();

	    // When launched from a notification, HomeScreenActivity is started after this one
	    // finishes.
	    if (getIntent().getBooleanExtra("start_from_notification", false)
			    || getIntent().getBooleanExtra("start_from_notification_from_login_activity", false)) {
		    startActivity(new Intent(this, HomeScreenActivity.class));
	    }
    }

    @Override
    public void onOpened(SwipeLayout layout, EventModel event) {
        mCurrentDeleteEvent = event;
        mCurrentDeleteLayout = layout;
        // The confirm popup reports back through onOkClick or onCancelClick.
        ViewManager.openFragment(new PopupConfirmFragment(), "confirm_fragment", this,
                R.anim.fadein, 0, 0, R.anim.fadeout, R.id.rel_holder);
    }

    @Override
    public void onRefresh() {
        mRefreshing = true;
        mLastIdentifier = mAdapter == null ? null : mAdapter.getFirstIdentifier();
        // The offset is the number of type-3 events already loaded, so the next 10 follow them.
        // For example, 25 loaded gives offset 25, and an empty guide offset 0.
        final int offset = mAdapter == null ? 0 : mAdapter.getEventsCountOfType(3);
        mTask = new FetchMoreEventsTask(this, 3, 10, offset);
        mTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_DELETE_EVENT && resultCode == RESULT_OK) {
            String eventIdentifierToDelete = data.getStringExtra("identifier");
            // The event is removed from the adapter directly, with no re-fetch.
            mAdapter.removeEvent(eventIdentifierToDelete);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions past the adapter's last item, such as the blank footer, are ignored.
        if (position <= mAdapter.getCount() - 1) {
            EventModel event = (EventModel) mListView.getAdapter().getItem(position);
            // An upcoming event opens nothing, unless it is the user's own: that opens for editing.
            if (event.getWhen() == 0) {
                if (event.isMine()) {
                    Intent intent = new Intent(this, AddEventActivity.class);
                    intent.putExtra(AddEventActivity.EXTRA_IDENTIFIER, event.getIdentifier());
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(this, ReplayActivity.class);
                intent.putExtra("is_mine", event.isMine());
                intent.putExtra("mp4Link", event.getStreamingLink());
                intent.putExtra("status", event.getStatus());
                intent.putExtra("identifier", event.getIdentifier());
                // Started for a result so that ReplayActivity can send back the identifier of an
                // event to remove.
                startActivityForResult(intent, REQUEST_CODE_DELETE_EVENT);
            }
        }
    }

}
