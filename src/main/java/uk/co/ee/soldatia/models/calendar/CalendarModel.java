/*
 * Builds the list of days for the month that contains a cursor date, and moves that cursor by
 * whole months or back to now. getCurrentMonth gathers the days before and after the cursor, sorts
 * them and wraps them in a Month. The cached last day number must be recomputed whenever the
 * cursor moves, which the constructor and both shift methods do.
 */
package uk.co.ee.soldatia.models.calendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class CalendarModel {

	private DateTime mCurrentDate;
	private int mCurrentMonthMaxDay;

	public CalendarModel() {
		mCurrentDate = new DateTime();
		mCurrentMonthMaxDay = mCurrentDate.dayOfMonth().withMaximumValue().getDayOfMonth();
	}

	/**
	 * For example, Sunday (1) gives ((1 + 5) % 7) + 1 = 7, and Monday (2) gives (7 % 7) + 1 = 1.
	 */
	public static final int getFirstDayOfWeek() {
		// Converts java.util.Calendar numbering (Sunday = 1) to Joda numbering (Monday = 1)
		return ( ( Calendar.getInstance().getFirstDayOfWeek() + 5 ) % 7 ) + 1;
	}

	public DateTime getCurrentDateTime() {
		return mCurrentDate;
	}
	
	public Month getCurrentMonth() {

		List<Day> result = new ArrayList<Day>();

		// The walk loops below always add at least one day. These checks stop them when the cursor
		// is already on the first or last day, so they don't spill into the neighbouring month.
		if (mCurrentDate.getDayOfMonth() > 1) {
			result.addAll(getDaysBefore());
		}

		result.add(new Day(mCurrentDate));

		if (mCurrentDate.getDayOfMonth() < mCurrentMonthMaxDay) {
			result.addAll(getDaysAfter());
		}

		Collections.sort(result);
		return new Month(result);

	}

	private List<Day> getDaysBefore() {

		List<Day> daysBefore = new ArrayList<Day>();

		DateTime currentDayBefore = mCurrentDate.minusDays(1);

		// Steps back one day at a time and stops right after adding day 1.
		while (true) {

			Day dayBefore = new Day(currentDayBefore);
			daysBefore.add(dayBefore);

			if (currentDayBefore.getDayOfMonth() == 1) {
				break;
			}

			currentDayBefore = currentDayBefore.minusDays(1);
		}

		return daysBefore;

	}

	private List<Day> getDaysAfter() {

		List<Day> daysAfter = new ArrayList<Day>();

		DateTime currentDayAfter = mCurrentDate.plusDays(1);

		// Steps forward and stops right after adding the cached last day of the month.
		while (true) {

			Day dayAfter = new Day(currentDayAfter);
			daysAfter.add(dayAfter);

			if (currentDayAfter.getDayOfMonth() == mCurrentMonthMaxDay) {
				break;
			}

			currentDayAfter = currentDayAfter.plusDays(1);
		}

		return daysAfter;

	}

	/**
	 * plusMonths clamps the day to the target month. For example, the 31st shifted by 1 lands on
	 * the 30th of a 30-day month and stays on the 30th after later shifts.
	 */
	public void shiftMonthToValue(int value) {
		mCurrentDate = mCurrentDate.plusMonths(value);
		mCurrentMonthMaxDay = mCurrentDate.dayOfMonth().withMaximumValue().getDayOfMonth();
	}

	/**
	 * Resets the cursor to the current moment.
	 */
	public void shiftToCurrentDate() {
		mCurrentDate = new DateTime();
		mCurrentMonthMaxDay = mCurrentDate.dayOfMonth().withMaximumValue().getDayOfMonth();
	}
}
