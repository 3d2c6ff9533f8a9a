/*
 * Lays out one month as grid cells, one Day per cell, taken from month.getDaysForGrid(). Each cell
 * shows its day number when the Day allows it, and the first seven cells also show a one-letter
 * weekday label. checkDayState picks the circle background: selected wins over today, and today
 * wins over default. Only days belonging to mMonth are clickable, and a click reports the Day to
 * the OnSelectedDayChangeListener without changing mSelectedDay here. Drawables and colours are
 * loaded once in the constructor.
 */
package uk.co.ee.soldatia.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.models.calendar.Day;
import uk.co.ee.soldatia.models.calendar.Month;

public class MonthGridAdapter extends BaseContextAdapter {
    /**
     * Day states returned by checkDayState and used in getView to pick colours and backgrounds.
     */
    public static final int DEFAULT = 0;
    public static final int CURRENT = 1;
    public static final int SELECTED = 2;
    
    public interface OnSelectedDayChangeListener {
        public void onSelectedDayChanged(Day day);
    }
    
    /**
     * Reports the clicked Day to mCallback. When mCallback is null, it does nothing.
     */
    private class OnDayClickListener implements View.OnClickListener {

        Day mDay;
        
        OnDayClickListener(Day dayClicked) {
            mDay = dayClicked;
        }

        @Override public void onClick(View v) {
            if(mCallback != null)
                mCallback.onSelectedDayChanged(mDay);                        
        }
        
    }

    private Month mMonth;
    private Day mSelectedDay;
    
    /**
     * Fixed at construction, so the "today" highlight does not move while this adapter instance
     * lives.
     */
    private DateTime mNowDate; 
    private DateTimeComparator mDateComparator;
    
    private Drawable mBackDefault;
    private Drawable mBackSelected;
    private Drawable mBackCurrent;
    
    private int mColorDefault;
    private int mColorWhite;
    
    private OnSelectedDayChangeListener mCallback;
    
    public MonthGridAdapter(Context context, Month month, Day selectedDay, DateTime currentDate, OnSelectedDayChangeListener callback) {
        super(context, month.getDaysForGrid());
        mMonth = month;
        mSelectedDay = selectedDay;
        mCallback = callback;
        mNowDate = currentDate;
        mDateComparator = DateTimeComparator.getDateOnlyInstance();
        
        // Loaded once instead of being fetched on every bind. Each cell gets its own copy, since
        // a Drawable keeps the callback, bounds and visibility of one view only.
        mBackDefault = context.getResources().getDrawable(R.drawable.calendar_circle);
        mBackSelected = context.getResources().getDrawable(R.drawable.calendar_circle_red);
        mBackCurrent = context.getResources().getDrawable(R.drawable.calendar_circle_black);
        
        // Text colour for default days. Today and the selected day use white on their filled
        // circles instead.
        mColorDefault = context.getResources().getColor(R.color.ll_green_dark);
        mColorWhite = context.getResources().getColor(R.color.white);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // There is no view holder, so both TextViews are looked up on every bind, including for
        // recycled cells.
        if(convertView == null)
            convertView = mInflater.inflate(R.layout.cell_calendar_page, parent, false);
        
        Day day = (Day) mItems.get(position); 
        TextView tvDay = (TextView) convertView.findViewById(R.id.ccp_tv_day);
        TextView tvDow = (TextView) convertView.findViewById(R.id.ccp_tv_dow);
        tvDay.setTypeface(FontsManager.getMontserratRegular());
        
        // Days that are not displayed get empty text but still go through the click and background
        // logic below.
        if(day.toDisplay()) {
            tvDay.setText(String.valueOf(day.getDateTime().getDayOfMonth()));
        } else
            tvDay.setText("");
        
        // Clickability and the listener are set in both branches, because a recycled cell may keep
        // them from another day.
        if (mMonth.isDayFromMonth(day)) {
            tvDay.setClickable(true);
            tvDay.setOnClickListener(new OnDayClickListener(day));
        } else {
            tvDay.setClickable(false);
            tvDay.setOnClickListener(null);
        }
        
        // Only positions 0 to 6 show the weekday label. It is the first character of the locale's
        // short name, so "Mon" gives "M".
        if(position > 6) {
            tvDow.setVisibility(View.GONE);
        } else {
            tvDow.setVisibility(View.VISIBLE);
            tvDow.setTypeface(FontsManager.getMontserratRegular());
            tvDow.setText(String.valueOf(day.getDateTime().dayOfWeek().getAsShortText(Locale.getDefault()).substring(0, 1)));
        }
        
        int currentDayState = checkDayState(day);
        if(currentDayState == DEFAULT) {
            tvDay.setTextColor(mColorDefault);
            tvDay.setBackground(mBackDefault.getConstantState().newDrawable());
        } else {
            tvDay.setTextColor(mColorWhite);
            if(currentDayState == CURRENT) {
                tvDay.setBackground(mBackCurrent.getConstantState().newDrawable());
            } else {
                tvDay.setBackground(mBackSelected.getConstantState().newDrawable());
            }
        }
        
        return convertView;
    }

    /**
     * Compares by calendar date only. The selected check runs after the today check, so a day that
     * is both returns SELECTED. With a null mSelectedDay, only CURRENT or DEFAULT can result.
     */
    private int checkDayState(Day current) {
        DateTime dateCurrent = current.getDateTime();
        int result = DEFAULT;
        
        // check current date
        int nowCompareResult = mDateComparator.compare(dateCurrent, mNowDate);
        if(nowCompareResult == 0) {
            result = CURRENT;
        }
        // check selected date
        if(mSelectedDay != null && mDateComparator.compare(mSelectedDay.getDateTime(), dateCurrent) == 0 )
            result = SELECTED;
        
        return result;
    }
}
