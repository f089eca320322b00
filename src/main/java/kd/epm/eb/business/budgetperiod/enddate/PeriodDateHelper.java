package kd.epm.eb.business.budgetperiod.enddate;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Dates of budget period members (epm_bperiodmembertree). Numbers look like FY2024 (year),
 * FY2024.HF1 (half year), FY2024.Q1 (quarter) and FY2024.M01 (month).
 */
public class PeriodDateHelper {
    public static final String PERIOD_ENTITY = "epm_bperiodmembertree";

    private PeriodDateHelper() {
    }

    /** The end date as stored: the last second of its day. */
    public static Date getEndDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The start date as stored: the first second of its day. */
    public static Date getStartDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The period member of the model with the number; null when there is none. */
    public static DynamicObject loadPeriod(Long modelId, String number) {
        return BusinessDataServiceHelper.loadSingle(PERIOD_ENTITY, "id,number,startdate,enddate",
                new QFilter("model", "=", modelId).and("number", "=", number).toArray());
    }

    /** The number of the month after the month with this number (FY2024.M12 -> FY2025.M01). */
    public static String nextMonthNumber(String monthNumber) {
        int dot = monthNumber.lastIndexOf(".M");
        String year = monthNumber.substring(0, dot);
        int month = Integer.parseInt(monthNumber.substring(dot + 2));
        if (month < 12) {
            return String.format("%s.M%02d", year, month + 1);
        }
        int digits = year.length();
        while (digits > 0 && Character.isDigit(year.charAt(digits - 1))) {
            digits--;
        }
        return year.substring(0, digits) + (Integer.parseInt(year.substring(digits)) + 1) + ".M01";
    }

    /** The month (1-12) of a month number. */
    public static int monthOf(String monthNumber) {
        return Integer.parseInt(monthNumber.substring(monthNumber.lastIndexOf(".M") + 2));
    }

    /** The year number of a period number (FY2024.M03 -> FY2024). */
    public static String yearOf(String number) {
        int dot = number.indexOf('.');
        return dot < 0 ? number : number.substring(0, dot);
    }
}
