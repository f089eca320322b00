/*
 * When a month's end date changes, sets the start date of the following month, and of any quarter,
 * half year or year that month opens, to the first second of the next day, saving each matching
 * period member of the model.
 */
package kd.epm.eb.business.budgetperiod.enddate.observer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.budgetperiod.enddate.PeriodDateHelper;

/**
 * The next month starts the day after the month ends (and so do the quarter, half year and year
 * it opens).
 */
public class NextMonthObserver implements DateObserver {
    @Override
    public void update(Long modelId, String monthNumber, Date endDate) {
        // A December month rolls into the next year (FY2024.M12 -> FY2025.M01), so that year's
        // periods are moved too.
        String next = PeriodDateHelper.nextMonthNumber(monthNumber);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        Date start = PeriodDateHelper.getStartDate(calendar.getTime());
        int month = PeriodDateHelper.monthOf(next);
        String year = PeriodDateHelper.yearOf(next);
        List<String> numbers = new ArrayList<>(4);
        numbers.add(next);
        // Only months 1, 4, 7 and 10 open a quarter; for example, month 4 gives (4+2)/3 = Q2.
        if (month % 3 == 1) {
            numbers.add(year + ".Q" + ((month + 2) / 3));
        }
        if (month == 1 || month == 7) {
            numbers.add(year + ".HF" + (month == 1 ? 1 : 2));
        }
        if (month == 1) {
            numbers.add(year);
        }
        for (String number : numbers) {
            DynamicObject period = PeriodDateHelper.loadPeriod(modelId, number);
            // Numbers with no period member in the model are skipped.
            if (period != null) {
                period.set("startdate", start);
                SaveServiceHelper.save(new DynamicObject[]{period});
            }
        }
    }
}
