/*
 * Formats epoch-millisecond times as programme-guide labels and adjusts a picked time of day,
 * using Joda-Time in the device's default time zone.
 */
package uk.co.ee.soldatia.helpers;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;

public class DateUtilities {

    /**
     * For 3 March at 09:05 this builds "Mar. 3<sup>rd</sup> - 09:05", with the month abbreviation
     * following the default locale.
     */
    public static String getEPGDate(long time) {
        LocalDate day = new LocalDate(time);
        LocalTime hour = new LocalTime(time);
        int dayOfMonth = day.getDayOfMonth();
        String month = DateTimeFormat.forPattern("MMM").print(day) + ".";
        String date = dayOfMonth + "<sup>" + getDaySuffix(dayOfMonth) + "</sup>";
        String clockTime = correctTimeUnit(hour.getHourOfDay()) + ":" + correctTimeUnit(hour.getMinuteOfHour());
        return month + " " + date + " - " + clockTime;
    }

    public static String getDateForEPGDivider(long time) {
        LocalDate date = new LocalDate(time);
        // Nothing is zero-padded, so 3 March gives "3/3".
        return date.getDayOfMonth() + "/" + date.getMonthOfYear();
    }

    /**
     * Days 11, 12 and 13 have no case in the switch, so they fall through to "th".
     */
    private static String getDaySuffix(int n) {
        String res = "th";
        switch (n) {
            case 21:
            case 31:
            case 1:
                res = "st";
                break;
            case 22:
            case 2:
                res = "nd";
                break;
            case 23:
            case 3:
                res = "rd";
                break;
        }
        return res;
    }

    public static DateTime correctSelectedTime(int hour, int minute, DateTime day) {
        DateTime now = new DateTime();
        boolean isToday = DateTimeComparator.getDateOnlyInstance().compare(day, now) == 0;
        DateTime result;
        if (isToday) {
            result = now.withHourOfDay(hour).withMinuteOfHour(minute);
            // A time that has already passed today is replaced by now plus ten minutes; picking
            // 08:00 at 09:30 gives 09:40.
            if (result.isBefore(now)) {
                result = now.plusMinutes(10);
            }
        } else {
            // Seconds and milliseconds are kept from the given day.
            result = day.withHourOfDay(hour).withMinuteOfHour(minute);
        }
        return result;
    }

    public static String correctTimeUnit(int src) {
        if (src < 10) {
            return "0" + src;
        } else {
            return String.valueOf(src);
        }
    }

}
