/*
 * Lists the user's notifications and marks them read on the server. The first fetch after the user
 * is restored loads up to 200 from offset 0 and builds the adapter; each pull fetches the next 10
 * after those shown. Every read request runs through SetNotificationsReadTask in the shared mTask
 * field, and onTaskResultSuccess tells which action started it from mItemOnFocus and
 * mImageViewToChange: a row tap sets the first, a read-button tap sets the second, and confirm-all
 * sets neither.
 */
package uk.co.ee.soldatia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.adapters.NotificationsAdapter;
import uk.co.ee.soldatia.async_tasks.FetchNotificationsTask;
import uk.co.ee.soldatia.async_tasks.SetNotificationsReadTask;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.Utils;
import uk.co.ee.soldatia.models.CircleMember;
import uk.co.ee.soldatia.models.NotificationModel;
import uk.co.ee.soldatia.models.task_params.FetchNotificationsParams;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;
import uk.co.ee.soldatia.views.PullToRefresh;

public class NotificationsActivity extends BaseSoldatiaActivity implements AdapterView.OnItemClickListener, PullToRefresh.OnRefreshListener {

	private ListView mListView;
	private NotificationsAdapter mAdapter;
    /**
     * Unread notification tapped in the list, held until the read request succeeds so that its
     * video opens only then, and cleared afterwards.
     */
    private NotificationModel mItemOnFocus;
	/**
	 * Read button that was tapped; while it is set, a successful read request only redraws the
	 * list.
	 */
	private ImageView mImageViewToChange;
	/**
	 * True from a pull until its result arrives, so the fetched items are added after the shown
	 * ones instead of replacing them.
	 */
	private boolean mRefreshing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications);
		findViews();
		setFonts();
	}

	/**
	 * Builds the adapter once; later fetches replace its items instead, or add to them on a pull.
	 */
	private void prepareList(List<NotificationModel> notifications) {
		mAdapter = new NotificationsAdapter(this, notifications);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);
	}

	public void onAvatarClick(View v) {
		CircleMember owner = (CircleMember) v.getTag();
		Intent intent = new Intent(this, TimelineActivity.class);
		if (!mUser.getUserIdentifier().equals(owner.getIdentifier())) {
			intent.putExtra("user_identifier", owner.getIdentifier());
			intent.putExtra("user_name", owner.getContactFirstName() + " " + owner.getContactLastName());
			intent.putExtra("contact_identifier", owner.getContactIdentifier());
			intent.putExtra("image_link", owner.getImageLink());
		}
		startActivity(intent);
	}

	private void findViews() {
		mListView = (ListView) findViewById(R.id.an_list);
	}

	private void setFonts() {
		FontsManager.setFont((TextView) findViewById(R.id.an_tv_title), FontsManager.getMontserratRegular());
	}

	@Override
	public void onUserRestored() {
		fetchNotifications(0,
                200);
	}

	private void fetchNotifications(int offset, int limit) {
		FetchNotificationsParams params = new FetchNotificationsParams();
		params.setUserIdentifier(mUser.getUserIdentifier());
		// Keeps the first two characters of the default locale, so "en_GB" gives "en".
		params.setLocale(Locale.getDefault().toString().substring(0, 2));
		params.setLimit(limit);
		params.setOffset(offset);
		mTask = new FetchNotificationsTask(this, params);
		mTask.execute();
	}

	public void onReadClick(View v) {
		NotificationModel tag = (NotificationModel) v.getTag();
		// Null tags and notifications that are already read send nothing. The tag is marked read
		// locally first, because setNotificationsRead leaves local state alone.
		if (null != tag && !tag.isRead()) {
			mImageViewToChange = (ImageView) v;
			tag.setRead(true);
			setNotificationsRead(Arrays.asList(tag.getId()));
		}
	}

    /**
     * Method sends request to the server to set all notifications from the list as read.
     * !IMPORTANT
     * This method DOES NOT changes local state of notifications, right now to change
     * the local state you need to do it manually before call this method.
     */
	private void setNotificationsRead(List<Integer> ids) {
		mTask = new SetNotificationsReadTask(this, ids);
		mTask.execute();
	}

	public void onConfirmClick(View v) {
		List<Integer> ids = mAdapter.extractNotificationsIds();
		// A null or empty id list sends no request; the adapter marks everything read only once
		// the server confirms.
		if (ids != null && ids.size() != 0) {
			setNotificationsRead(ids);
		}
	}

	@Override
	public void onTaskResultSuccess(ResultSuccess resultSuccess) {
		if (mTask instanceof FetchNotificationsTask) {
			List<NotificationModel> notifications = (List<NotificationModel>) resultSuccess.getContent();
			if (null == mAdapter) {
				prepareList(notifications);
			} else {
				if (mRefreshing) {
					// A pull fetches the items after those shown, so the shown ones stay before them.
					for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
						// Inserting the shown items backwards at index 0 keeps their order: shown
						// [a, b] and fetched [c] give [a, b, c].
						notifications.add(0, (NotificationModel) mAdapter.getItem(i));
					}
					endRefresh();
				}
				mAdapter.replaceItems(notifications);
				mAdapter.notifyDataSetChanged();
			}
		} else if (mTask instanceof SetNotificationsReadTask) {
            // Row tap is checked first, then read button; when neither field is set, the request
            // came from confirm-all.
            if (null != mItemOnFocus) {
                // was clicked on notification
                if (Utils.isOpenVideoAllowed(mItemOnFocus.getNotificationType())) {
                    openVideoForNotification(mItemOnFocus);
                }
                mItemOnFocus = null;
            } else if (null != mImageViewToChange) {
                mImageViewToChange = null;
				mAdapter.notifyDataSetChanged();
			} else {
				mAdapter.setAllRead();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		NotificationModel item = (NotificationModel) mAdapter.getItem(position);
        // A read notification opens its video at once; an unread one opens it only after the read
        // request succeeds.
        if (item.isRead()) {
            // open video
            if (Utils.isOpenVideoAllowed(item.getNotificationType())) {
                openVideoForNotification(item);
            }
        } else {
            mItemOnFocus = item;
            // The row is marked read locally before the request, so the list updates without
            // waiting for the server.
            mAdapter.setNotificationRead(position, true);
            List<Integer> idAsList = new ArrayList<>();
            idAsList.add(item.getId());
            setNotificationsRead(idAsList);
        }
	}

    /**
     * Method launches ReplayActivity, and passes data describing notification to this activity.
     */
    private void openVideoForNotification(NotificationModel notification) {
        String eventIdentifier = notification.getEventIdentifier();
        Intent intent = new Intent(this, ReplayActivity.class);
        intent.putExtra("identifier", eventIdentifier);
        intent.putExtra("status", -1);
        startActivity(intent);
    }

	@Override
	public void onRefresh() {
		mRefreshing = true;

		// The offset is the number shown, so with 200 shown the pull asks for items 200 to 209.
		int count = mAdapter.getCount();

		fetchNotifications(count, 10);
	}

	private void endRefresh() {
		// The flag is cleared only when the list view exists.
		if (null != mListView && mRefreshing) {

			mRefreshing = false;
		}
	}
}
