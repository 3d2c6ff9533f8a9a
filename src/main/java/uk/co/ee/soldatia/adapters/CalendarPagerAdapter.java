/*
 * Feeds a ViewPager with month pages over a nearly unbounded range, where each position is a month
 * offset from START_POSITION, the current month. instantiateItem builds a fresh CalendarModel
 * shifted by that offset, fills a header and a MonthGridAdapter grid, and records the month's
 * DateTime in mDatesMap under its position. The adapter is the listener for every grid.
 * onSelectedDayChanged accepts only today or later days, stores the day, forwards it to the outer
 * listener and refreshes. Because getItemPosition returns POSITION_NONE, each refresh rebuilds all
 * pages so the new selection is drawn.
 */
package uk.co.ee.soldatia.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.models.calendar.CalendarModel;
import uk.co.ee.soldatia.models.calendar.Day;

public class CalendarPagerAdapter extends PagerAdapter implements MonthGridAdapter.OnSelectedDayChangeListener {

    /*
    COUNT is the max int value, pow(2,31)-1 = 2147483647.
    START_POSITION = (2147483647 - 1) / 2 = 1073741823 is the page of the
    current month, so the user can scroll 1073741823 months back and
    forth. */

    private Map<Integer, DateTime> mDatesMap = new HashMap<>();
    public static final int START_POSITION = (Integer.MAX_VALUE / 2);
    public static final int COUNT = Integer.MAX_VALUE;
    private CalendarModel mCalendarModel;
    private Context mContext;
    private Day mSelectedDay;
    private MonthGridAdapter.OnSelectedDayChangeListener mListener;
    private LayoutInflater mInflater;
    /**
     * Captured once at construction, so "today" stays fixed for the adapter's life. It is the
     * lower bound for selectable days.
     */
    private DateTime mCurrentDay = new DateTime();
    /**
     * Compares dates only, ignoring time of day, so a click on today compares as 0 and is
     * accepted.
     */
    private DateTimeComparator mDateComparator = DateTimeComparator.getDateOnlyInstance();


    public CalendarPagerAdapter(Context context, MonthGridAdapter.OnSelectedDayChangeListener dayListener) {
        mContext = context;
        mListener = dayListener;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Unlike a grid click, this skips the past-day check. It redraws every page.
     */
    public void setSelectedDay(Day selectedDay) {
        mSelectedDay = selectedDay;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return COUNT;
    }

    /**
     * Returns null for a position never instantiated. destroyItem does not remove entries, so a
     * page scrolled away still maps to its month.
     */
    public DateTime getCurrentDateTimeByPosition(int position) {
        return mDatesMap.get(position);
    }

    @Override
    public View instantiateItem(ViewGroup collection, final int position) {

        final View view = mInflater.inflate(R.layout.page_calendar, collection, false);


        GridView gv = (GridView) view.findViewById(R.id.pc_gv_grid);

        // The field is overwritten for each page built, so afterwards it holds the last page the
        // pager created, which need not be the visible one.
        mCalendarModel = new CalendarModel();

        // month offset relative to the current month
        mCalendarModel.shiftMonthToValue(position - START_POSITION);

        // Read after the shift. Position START_POSITION + 2 shifts by 2 and gives the month two
        // after the current one, and START_POSITION - 1 gives the previous month.
        DateTime dt = mCalendarModel.getCurrentDateTime();

        TextView tvMonthInfo = (TextView) view.findViewById(R.id.pc_tv_month_info);
        tvMonthInfo.setTypeface(FontsManager.getMontserratRegular());
        tvMonthInfo.setText(dt.monthOfYear().getAsText() + " " +
                            dt.getYear());

        // Passing this as the listener routes grid clicks through onSelectedDayChanged's filter
        // before they reach mListener.
        gv.setAdapter(new MonthGridAdapter(mContext,
                      mCalendarModel.getCurrentMonth(),
                      mSelectedDay,
                      mCurrentDay,
                      this));

        // The map gains one entry per instantiated position.
        mDatesMap.put(position, mCalendarModel.getCurrentDateTime());

        ((ViewPager) collection).addView(view);

        return view;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every page as changed, so notifyDataSetChanged destroys and re-creates all pages;
        // the selection redraw depends on this.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The inflated page view is itself the key object returned by instantiateItem.
        return view == object;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public void onSelectedDayChanged(Day dayClicked) {

        int compareResult = mDateComparator.compare(dayClicked.getDateTime(), mCurrentDay);

        // A negative result means a past day, which is ignored with no state change and no
        // callback.
        if (compareResult >= 0) {
            mSelectedDay = dayClicked;
            mListener.onSelectedDayChanged(dayClicked);
            notifyDataSetChanged();
        }
    }

    public Day getSelectedDay() {
        return mSelectedDay;
    }


}
