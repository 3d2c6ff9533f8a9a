/*
 * Wraps one DateTime as a calendar cell with a display flag that starts true. Days sort by their
 * DateTime, including the time of day.
 */
package uk.co.ee.soldatia.models.calendar;

import org.joda.time.DateTime;

public class Day implements Comparable<Day> {

	private DateTime dateTime;
	private boolean toDisplay = true;

	public Day(DateTime time) {
		dateTime = time;
	}

	public DateTime getDateTime() {
		return dateTime;
	}

	@Override
	public int compareTo(Day other) {
		return dateTime.compareTo(other.getDateTime());
	}

	@Override
	public String toString() {
		return dateTime.toString();
	}

	public boolean toDisplay() {
		return toDisplay;
	}

	/**
	 * Month sets this to false on padding days from the neighbouring months.
	 */
	public void setToDisplay(boolean toDisplay) {
		this.toDisplay = toDisplay;
	}

}
