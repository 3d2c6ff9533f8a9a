/*
 * Holds a month's days and pads them out to whole Monday-to-Sunday weeks for a grid. The list
 * given to the constructor is kept, not copied. Its first and last entries are taken as the
 * month's bounds, so it must be sorted. getFirstDay and getLastDay throw on an empty list.
 */
package uk.co.ee.soldatia.models.calendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class Month {

	private List<Day> days = new ArrayList<Day>();

	public Month(List<Day> daysOfMonth) {
		days = daysOfMonth;
	}

	/**
	 * Uses Joda numbering, Monday 1 to Sunday 7. An empty list gives 1, so getDaysForGrid adds no
	 * leading padding.
	 */
	public int getDayOfWeekMonthStarts() {
		return days.size() == 0 ? 1 : days.get(0).getDateTime().getDayOfWeek();
	}

	/**
	 * Compares only the year and month of the first stored day. It returns false for a null or
	 * empty list.
	 */
	public boolean isDayFromMonth(Day day) {

		boolean isFromMonth = false;

		if (days != null && days.size() != 0) {

			DateTime otherDateTime = day.getDateTime();
			DateTime monthDayDateTime = days.get(0).getDateTime();

			int otherYear = otherDateTime.getYear();
			int otherMonth = otherDateTime.getMonthOfYear();

			int thisYear = monthDayDateTime.getYear();
			int thisMonth = monthDayDateTime.getMonthOfYear();

			isFromMonth = otherYear == thisYear && otherMonth == thisMonth;

		}

		return isFromMonth;
	}

	/**
	 * An empty list gives 7, so getDaysForGrid adds no trailing padding.
	 */
	public int getDayOfWeekMonthEnds() {
		return days.size() == 0 ? 7 : days.get(days.size() - 1).getDateTime()
				.getDayOfWeek();
	}

	public Day getFirstDay() {
		return days.get(0);
	}

	public Day getLastDay() {
		return days.get(days.size() - 1);
	}

	/**
	 * For example, a month that starts on Wednesday (3) gains Tuesday and Monday before it, and
	 * one that ends on Friday (5) gains Saturday and Sunday after it. The leading days are added
	 * in reverse, so the final sort puts them in order.
	 */
	public List<Day> getDaysForGrid() {

		List<Day> result = new ArrayList<Day>();

		result.addAll(days);

		int dayOfWeekMonthStarts = getDayOfWeekMonthStarts();
		int dayOfWeekMonthEnds = getDayOfWeekMonthEnds();

		DateTime temp;

		if (dayOfWeekMonthStarts > 1) {

			temp = getFirstDay().getDateTime();

			while (temp.getDayOfWeek() != 1) {

				temp = temp.minusDays(1);
				result.add(createExcessDay(temp));

			}
		}

		if (dayOfWeekMonthEnds < 7) {

			temp = getLastDay().getDateTime();

			while (temp.getDayOfWeek() != 7) {

				temp = temp.plusDays(1);
				result.add(createExcessDay(temp));

			}
		}

		Collections.sort(result);

		return result;
	}

	/**
	 * Padding days are flagged not to display.
	 */
	private Day createExcessDay(DateTime dateTime) {

		Day result = new Day(dateTime);
		result.setToDisplay(false);

		return result;

	}
}
