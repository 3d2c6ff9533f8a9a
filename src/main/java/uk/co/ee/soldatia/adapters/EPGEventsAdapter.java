/*
 * Renders a list of events as rows, each optionally topped by a section header: a "now on air" or
 * "upcoming" banner where the event's getWhen value changes group, or a date divider where the
 * calendar day differs from the previous row. getView reuses a ViewHolder kept in the row's tag
 * and asks getHeaderType, which compares the current item with the one before it. It then fills
 * the event's date, name, owner name and picture, and picks a background from the same getWhen
 * value. sortEvents replaces mItems with the list returned by SortUtils.sortEventsForEPG. The
 * public lookup methods scan that same mItems list.
 */
package uk.co.ee.soldatia.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.activities.AddEventActivity;
import uk.co.ee.soldatia.helpers.DateUtilities;
import uk.co.ee.soldatia.helpers.DimensionsHandler;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.PicturesHelper;
import uk.co.ee.soldatia.helpers.SortUtils;
import uk.co.ee.soldatia.models.CircleMember;
import uk.co.ee.soldatia.models.EventModel;
import uk.co.ee.soldatia.models.data.CurrentUserModel;
import uk.co.ee.soldatia.views.swipe_layout.SimpleSwipeListener;
import uk.co.ee.soldatia.views.swipe_layout.SwipeLayout;

public class EPGEventsAdapter extends BaseEventsAdapter {
    /**
     * Receives the row's layout and its event when a row's swipe opens. The adapter holds at most
     * one listener, given to the constructor, and that listener may be null.
     */
    public interface OnEventSwipeOpenListener {
        public void onOpened(SwipeLayout swipeLayout, EventModel event);
    }

    /**
     * Holds a row's child views so that findViewById runs only once per inflated row. The holder
     * is stored as the row's tag and read back on every bind.
     */
    private class ViewHolder {
        View dateDivider;
        View nowFutureDivider;
        View lineDivider;
        ImageView userPicIv;
        TextView tvDividerDate;
        TextView userName;
        TextView title;
        TextView itemDate;
        SwipeLayout mainCellHolder;
    }

    /**
     * Forwards a swipe-open to mOpenSwipeCallback, passing the event and layout captured when the
     * listener was built. When that callback is null, it does nothing.
     */
    private class OnEventSwipeListener extends SimpleSwipeListener {
        private EventModel mEvent;
        private SwipeLayout mLayout;

        OnEventSwipeListener(EventModel event, SwipeLayout swipeLayout) {
            mEvent = event;
            mLayout = swipeLayout;
        }

        @Override public void onOpen(SwipeLayout layout) {
            if(mOpenSwipeCallback != null)
                mOpenSwipeCallback.onOpened(mLayout, mEvent);
        }
    }

    /**
     * Starts AddEventActivity for the captured event, passing the event's identifier under the
     * "event_identifier" extra.
     */
    private class OnFutureEventClickListener implements View.OnClickListener {

        EventModel mEvent;

        OnFutureEventClickListener(EventModel event) {
            mEvent = event;
        }

        @Override public void onClick(View view) {
            Intent intent = new Intent(mContext, AddEventActivity.class);
            intent.putExtra("event_identifier", mEvent.getIdentifier());
            mContext.startActivity(intent);
        }
    }

    /**
     * Header kinds that getView switches on. The values only need to differ from one another.
     */
    private final int HEADER_TYPE_NOW_ON_AIR = 0;
    private final int HEADER_TYPE_DATE = 1;
    private final int HEADER_TYPE_DATE_FIRST = 2;
    private final int HEADER_TYPE_DATE_LINE = 3;
    private final int HEADER_NONE = 4;
    private final int HEADER_TYPE_FUTURE = 5;

    /**
     * Compares DateTimes by calendar date only, so two events on the same day at different times
     * compare as 0.
     */
    private DateTimeComparator mDateComparator = DateTimeComparator.getDateOnlyInstance();

    private OnEventSwipeOpenListener mOpenSwipeCallback;

    public EPGEventsAdapter(Context context, List<EventModel> dataItems, OnEventSwipeOpenListener openSwipeCallback) {
        super(context, dataItems);
        mOpenSwipeCallback = openSwipeCallback;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates and caches views only when there is no recycled row to reuse. Fonts are set
        // here once, because they do not depend on the item.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_epg, parent, false);
            ViewHolder vHolder = new ViewHolder();
            vHolder.dateDivider = convertView.findViewById(R.id.repg_date_divider);
            vHolder.nowFutureDivider = convertView.findViewById(R.id.repg_now_future_divider);
            vHolder.lineDivider = convertView.findViewById(R.id.repg_line_divider);
            vHolder.tvDividerDate = (TextView) convertView.findViewById(R.id.repg_tv_date_divider);
            vHolder.itemDate = (TextView)convertView.findViewById(R.id.repg_tv_date_time);
            vHolder.title = (TextView)convertView.findViewById(R.id.repg_tv_title);
            vHolder.userName = (TextView) convertView.findViewById(R.id.repg_tv_username);
            vHolder.userPicIv = (ImageView) convertView.findViewById(R.id.repg_iv_userpic);
            vHolder.mainCellHolder = (SwipeLayout) convertView.findViewById(R.id.repg_rel_main_cell_holder);
            setFonts(vHolder);
            convertView.setTag(vHolder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // The header depends on this item and the previous one, so it relies on the current order
        // of mItems.
        int headerType = getHeaderType(position);

        // Only the date headers need the divider text. It is filled in after the event's date has
        // been read below.
        boolean needToSetDividerDate = false;
        
        // Each case sets all three dividers, because a recycled row keeps the visibility left over
        // from its previous item.
        switch (headerType) {
        case HEADER_TYPE_NOW_ON_AIR:
            holder.dateDivider.setVisibility(View.GONE);
            holder.lineDivider.setVisibility(View.GONE);
            holder.nowFutureDivider.setVisibility(View.VISIBLE);
            TextView tvNowOnAir = (TextView) holder.nowFutureDivider.findViewById(R.id.repg_tv_now_future);
            tvNowOnAir.setText(mContext.getResources().getString(R.string.now_on_air));
            break;

        // Falls through into the date cases. The inner if below then decides lineDivider once
        // more.
        case HEADER_TYPE_DATE_LINE:
            holder.lineDivider.setVisibility(View.VISIBLE);
        case HEADER_TYPE_DATE_FIRST:
        case HEADER_TYPE_DATE:
            holder.dateDivider.setVisibility(View.VISIBLE);
            holder.nowFutureDivider.setVisibility(View.GONE);
            needToSetDividerDate = true;
            if(headerType == HEADER_TYPE_DATE_FIRST) {
                holder.dateDivider.setVisibility(View.VISIBLE);
                holder.lineDivider.setVisibility(View.GONE);
                // For the first date header, the solid line inside the divider gets a 16dp top
                // margin converted to pixels, for example 32px at density 2 or 48px at density 3.
                View vLineSolid = holder.dateDivider.findViewById(R.id.repg_v_line_2);
                RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) vLineSolid.getLayoutParams();
                llp.topMargin = DimensionsHandler.convertDipToPixels(mContext, 16.0F);
            } else if (headerType == HEADER_TYPE_DATE_LINE) {
                holder.lineDivider.setVisibility(View.VISIBLE);                
            } else {
                holder.lineDivider.setVisibility(View.GONE);
            }
            break;

        case HEADER_NONE:
            holder.lineDivider.setVisibility(View.GONE);
            holder.dateDivider.setVisibility(View.GONE);
            holder.nowFutureDivider.setVisibility(View.GONE);
            break;
            
        case HEADER_TYPE_FUTURE:
            holder.dateDivider.setVisibility(View.GONE);
            holder.lineDivider.setVisibility(View.GONE);
            holder.nowFutureDivider.setVisibility(View.VISIBLE);
            TextView tvFuture = (TextView)holder.nowFutureDivider.findViewById(R.id.repg_tv_now_future);
            tvFuture.setText(mContext.getResources().getString(R.string.upcoming));
            break;
        }
        
        EventModel event = (EventModel) mItems.get(position);
        CircleMember owner = event.getOwner();
        DateTime dateTime = event.getDateTime();
        // The date string goes through Html.fromHtml, so any markup returned by
        // DateUtilities.getEPGDate is rendered rather than shown as text.
        holder.itemDate.setText(Html.fromHtml(DateUtilities.getEPGDate(dateTime.getMillis())));
        holder.title.setText(event.getName());
        holder.userName.setText(owner.getContactFirstName() + " " + owner.getContactLastName());
        PicturesHelper.setEpgPic(owner.getImageLink(), mContext, holder.userPicIv);
        // Stores the owner as the picture's tag, so code that reads the tag can get at the member.
        holder.userPicIv.setTag(owner);
        
        // The divider text uses the same event millis as the row's own date.
        if(needToSetDividerDate) {
            holder.tvDividerDate.setText(DateUtilities.getDateForEPGDivider(dateTime.getMillis()));
        }
        setBackground(event, holder.mainCellHolder);
        enableSwipes(holder.mainCellHolder, event);
        
        return convertView;
    }

    /**
     * Loads the current user's social picture at the epg_notif_friends_photo_size dimension, and
     * only when isMine is true. Otherwise the ImageView is left untouched. The identifier argument
     * is not read.
     */
    private void setPhoto(boolean isMine, String identifier, ImageView imageView) {
        float pixelSize = mContext.getResources().getDimension(R.dimen.epg_notif_friends_photo_size);
        if(isMine) {
            PicturesHelper.setFbUserPic(CurrentUserModel.getInstance().getSocialUserId(), pixelSize, mContext, imageView, null);
        }
    }
    
    /**
     * Counts the items whose getStatus equals eventType. Returns 0 for an empty list.
     */
    public int getEventsCountOfType(int eventType) {
        int result = 0;
        for(Object event : mItems) {
            if(((EventModel) event).getStatus() == eventType)
                result++;
        }
        return result;
    }

    /**
     * Returns the identifier of item 0. Returns null when the list is null or empty, or when its
     * first entry is null.
     */
    public String getFirstIdentifier() {
        if(mItems != null && mItems.size() > 0) {
            EventModel event = (EventModel) mItems.get(0);
            if(event != null)
                return event.getIdentifier();
        }
        return null;
    }
    /**
     * Chooses the background from getWhen: 1 gives the now cell, 0 the live cell, and any other
     * value the default. The same values drive the banners in getHeaderType.
     */
    private void setBackground(EventModel item, View mainCellHolder) {
        if(item.getWhen() == 1) {
            mainCellHolder.setBackgroundResource(R.drawable.epg_now_event_cell);
        } else if(item.getWhen() == 0) {
            mainCellHolder.setBackgroundResource(R.drawable.epg_live_event_cell);
        } else {
            mainCellHolder.setBackgroundResource(R.drawable.epg_event_cell_background);            
        }
    }

    /**
     * Turns swiping off for every row, whatever the event.
     */
    private void enableSwipes(SwipeLayout swipeLayout, EventModel event) {
        swipeLayout.setSwipeEnabled(false);
    }

    /**
     * The first row always gets a header: NOW_ON_AIR when getWhen is 1, FUTURE when it is 0, and
     * DATE otherwise. A later row gets NOW_ON_AIR when getWhen switches to 1 from 3 or 0, and
     * FUTURE when it switches to 0 from 1 or 3. Otherwise it gets DATE if the calendar day
     * changed, else no header. For example, getWhen values [1,1,0] all on one day give NOW_ON_AIR,
     * HEADER_NONE, FUTURE.
     */
    private int getHeaderType(int position) {
        EventModel current = (EventModel) mItems.get(position);
        int type = HEADER_NONE;
        if (position == 0) {
            if(current.getWhen() == 1) {
                type = HEADER_TYPE_NOW_ON_AIR;
            } else if(current.getWhen() == 0) {
                type = HEADER_TYPE_FUTURE;
            } else {
                type = HEADER_TYPE_DATE;
            }
        } else {
            EventModel previous = (EventModel) mItems.get(position - 1);
            if(current.getWhen() == 1 && (previous.getWhen() == 3 || previous.getWhen() == 0)) {
                type = HEADER_TYPE_NOW_ON_AIR;
            } else if(current.getWhen() == 0 && (previous.getWhen() == 1 || previous.getWhen() == 3)) {
                type = HEADER_TYPE_FUTURE;
            } else if(needToShowDateHeader(current.getDateTime(), previous.getDateTime())) {
                type = HEADER_TYPE_DATE;
            }
        }
        return type;
    }

    /**
     * True when the two times fall on different calendar days. For example, 09:00 and 23:00 on the
     * same day give false.
     */
    private boolean needToShowDateHeader(DateTime time, DateTime previousTime) {
        int compareResult = mDateComparator.compare(time, previousTime);
        return compareResult != 0;
    }

    /**
     * Applies Montserrat Bold to the user name and Montserrat Regular to the other texts,
     * including the now/future banner label.
     */
    private void setFonts(ViewHolder vHolder) {
        TextView tvFuture = (TextView)vHolder.nowFutureDivider.findViewById(R.id.repg_tv_now_future);
        tvFuture.setTypeface(FontsManager.getMontserratRegular());
        vHolder.tvDividerDate.setTypeface(FontsManager.getMontserratRegular());
        vHolder.title.setTypeface(FontsManager.getMontserratRegular());
        vHolder.userName.setTypeface(FontsManager.getMontserratBold());
        vHolder.itemDate.setTypeface(FontsManager.getMontserratRegular());
    }

    /**
     * Scans from index 1, so index 0 is never examined or returned. Returns the index just before
     * the first NOW or FUTURE status, or the last index if neither status occurs. Example: items 1
     * and 2 have another status and item 3 is NOW, which gives 2. A one-item list, or one whose
     * item 1 is NOW, gives -1.
     */
    public int findLastPastEventPosition() {
        int result = -1;
        if(mItems.size() > 0) {
            for(int i = 1; i < mItems.size(); i ++) {
                EventModel event = (EventModel) mItems.get(i);
                if(event.getStatus() == EventModel.NOW || event.getStatus() == EventModel.FUTURE) {
                    break;
                }
                result = i;
            }
        }
        return result;
    }

    /**
     * Returns the first index whose identifier equals eventIdentifier, or -1 when none matches.
     * equals is called on each item's identifier, not on the argument.
     */
    public int findPositionForIdentifier(String eventIdentifier) {
        int result = -1;
        if(mItems.size() > 0) {
            for(int i = 0; i < mItems.size(); i ++) {
                EventModel event = (EventModel) mItems.get(i);
                if(event.getIdentifier().equals(eventIdentifier)) {
                    result = i;    
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Replaces mItems with the sorted list. getHeaderType's neighbour comparisons then run against
     * this new order.
     */
    @Override protected void sortEvents() {
        this.mItems = SortUtils.sortEventsForEPG((List<EventModel>) mItems);
    }

}
