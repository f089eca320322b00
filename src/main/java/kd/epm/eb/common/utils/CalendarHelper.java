package kd.epm.eb.common.utils;

import java.util.Calendar;
import java.util.Date;

/** Parts of a date: its day's start, its month and day. */
public class CalendarHelper {
    private final Calendar calendar = Calendar.getInstance();

    public CalendarHelper() {
    }

    public CalendarHelper(Date date) {
        if (date != null) {
            calendar.setTime(date);
        }
    }

    /** The start (00:00:00.000) of the date's day. */
    public Date getStartDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The month, from 1. */
    public int getCurrentlyMonth() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getCurrentlyDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
}
