/*
 * Binds each event in the adapter's list to a recycled timeline row. getView inflates the row
 * layout once, sets fonts and the date, time, name, view count and duration text, and hands the
 * preview image to setPicture, which loads it with Picasso or falls back to a placeholder. The
 * settings button carries its event as a tag when the list belongs to the current user, and is
 * hidden otherwise. setCircles stores the circle list that manageListView needs before it can fill
 * a circle list. sortEvents supplies the timeline ordering through SortUtils.
 */
package uk.co.ee.soldatia.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.joda.time.DateTime;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.DateUtilities;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.Logger;
import uk.co.ee.soldatia.helpers.SortUtils;
import uk.co.ee.soldatia.helpers.ViewManager;
import uk.co.ee.soldatia.models.CircleModel;
import uk.co.ee.soldatia.models.EventModel;

public class TimelineAdapter extends BaseEventsAdapter {

    /**
     * Index of the row whose settings panel is shown; -1 matches no position, so restoreVisibility
     * then shows the information part on every row.
     */
    private int mPositionOpened = -1;
    /**
     * Set through setCircles; while it is null, manageListView leaves the list untouched.
     */
    private List<CircleModel> mCircles;
    /**
     * Fixed at construction: true keeps the settings button and tags it with its event, false
     * hides the button.
     */
    private boolean mIsMine;

    public TimelineAdapter(Context context, List<EventModel> items, boolean isMine) {
        super(context, items);
        mIsMine = isMine;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their child views, so the layout is inflated only when the list gives
        // no row to reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_amp_list, parent, false);
        }

        // main views
        TextView tvDate = (TextView) convertView.findViewById(R.id.ramp_tv_date);
        TextView tvTime = (TextView) convertView.findViewById(R.id.ramp_tv_time);
        TextView tvLength = (TextView) convertView.findViewById(R.id.ramp_tv_length);
        TextView tvViews = (TextView) convertView.findViewById(R.id.ramp_tv_views_count);
        TextView tvComments = (TextView) convertView.findViewById(R.id.ramp_tv_comments_count);
        TextView tvName = (TextView) convertView.findViewById(R.id.ramp_tv_name);

        // settings views
        TextView tvYouShare = (TextView) convertView.findViewById(R.id.ramp_tv_you_share_this_with);

        View openSettingsButton = convertView.findViewById(R.id.ramp_iv_settings);

        // With an empty item list the row is hidden rather than reading mItems at this position.
        if (mItems.size() == 0) {
            convertView.setVisibility(View.GONE);
        } else {
            EventModel item = (EventModel) mItems.get(position);
            if (mIsMine) {
                // The tag lets the button's click handling find the event this row shows.
                openSettingsButton.setTag(item);
            } else {
                openSettingsButton.setVisibility(View.GONE);
            }
            tvDate.setTypeface(FontsManager.getMontserratBold());
            tvTime.setTypeface(FontsManager.getMontserratRegular());
            tvLength.setTypeface(FontsManager.getMontserratRegular());
            tvViews.setTypeface(FontsManager.getMontserratRegular());
            tvComments.setTypeface(FontsManager.getMontserratRegular());
            tvName.setTypeface(FontsManager.getMontserratRegular());
            tvYouShare.setTypeface(FontsManager.getMontserratRegular());
            DateTime time = item.getDateTime();
            // Builds "day/month" with each part passed through DateUtilities.correctTimeUnit; the
            // time line below does the same for hour and minute after a " - " separator.
            tvDate.setText(DateUtilities.correctTimeUnit(time.getDayOfMonth()) + "/" + DateUtilities.correctTimeUnit(time.getMonthOfYear()));
            tvTime.setText(" - " + DateUtilities.correctTimeUnit(time.getHourOfDay()) + ":" + DateUtilities.correctTimeUnit(time.getMinuteOfHour()));
            tvName.setText(item.getName());
            tvViews.setText(String.valueOf(item.getViews()));
            setPicture((ImageView) convertView.findViewById(R.id.ramp_iv_image), item);
            String duration = item.getVideoDuration();
            // The literal "N/A" from the event is replaced by the localized "soon available" text
            // instead of being shown as a duration.
            if (duration.equals("N/A")) {
                duration = mContext.getResources().getString(R.string.soon_available);
            }
            tvLength.setText(duration);
        }
        return convertView;
    }

    /**
     * When the event has no preview link, a load pending for the recycled row is cancelled and the
     * placeholder shown. Otherwise Picasso shows the placeholder until the preview arrives.
     */
    private void setPicture(ImageView iv, EventModel event) {
        String imageLink = event.getPreviewLink();
        if (imageLink != null) {
            Uri uri = Uri.parse(imageLink);
            Logger.d("video_preview", uri.toString());
            Picasso.with(mContext).load(uri).placeholder(R.drawable.preview_paceholder).into(iv);
        } else {
            // Without the cancel, a load started for the event this row showed earlier could
            // finish later and replace the placeholder with the wrong preview.
            Picasso.with(mContext).cancelRequest(iv);
            iv.setImageResource(R.drawable.preview_paceholder);
        }
    }

    /**
     * checking position to restore visibility of view's elements (one of element is settings, other is information)
     */
    @SuppressWarnings("unused")
    private void restoreVisibility(View mainHolder, View settingsHolder,
                                   int position) {
        // A row shows its settings holder only when it is the opened position; the main and
        // settings holders always get opposite visibility.
        boolean settingsVisible = (mPositionOpened == position);
        ViewManager.setVisibility(mainHolder, !settingsVisible);
        ViewManager.setVisibility(settingsHolder, settingsVisible);
    }

    /**
     * Replaces the circle list and redraws the rows through notifyDataSetChanged.
     */
    public void setCircles(List<CircleModel> allCircles) {
        this.mCircles = allCircles;
        notifyDataSetChanged();
    }

    @Override
    protected void sortEvents() {
        // Sorts mItems in place with the timeline ordering from SortUtils.
        SortUtils.sortEventsForTimeline(mItems);
    }

    /**
     * Fills the list with the event's circles and keeps the parent from intercepting
     * touch events while the list is being touched, so the list can scroll by itself
     */
    @SuppressWarnings("unused")
    private void manageListView(ListView list, EventModel event) {
        if (mCircles != null) {
            List<Integer> circleIds = event.getCircleIds();
            // Each list gets a new adapter built from all circles plus this event's circle ids.
            CirclesListAdapter adapter = new CirclesListAdapter(mContext, mCircles, circleIds);
            list.setAdapter(adapter);
            list.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // Disallow the parent to intercept touch events.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            // Allow the parent to intercept touch events.
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    // Handle ListView touch events.
                    v.onTouchEvent(event);
                    // Each touch event is passed to the list itself and then reported as consumed,
                    // so no other touch handling on the list sees it.
                    return true;
                }
            });
        }
    }
}
