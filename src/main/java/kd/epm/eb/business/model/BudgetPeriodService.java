/*
 * Recomputes the start and end dates of all of a model's periods from one start date, reading each
 * period's year and sub-period from its number. It also resets the fields of end dates moved by
 * hand, and hasModifyDefault reports whether any such field is set, which lets a caller warn
 * before modifyStartDate overwrites them. queryPeriodObj reads one period's dates by id.
 */
package kd.epm.eb.business.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.budgetperiod.enddate.PeriodDateHelper;

/**
 * Start and end dates of the budget periods of a model (epm_bperiodmembertree). A year runs
 * twelve calendar months from its start; months, quarters and half years follow from it.
 */
public class BudgetPeriodService {
    /**
     * A number is optional letters, a four-digit year, and optionally "." with M, Q or HF and an
     * index: "X2024" is a year and "X2024.Q2" its second quarter; group 1 is the year, 2 the kind,
     * 3 the index.
     */
    private static final Pattern NUMBER = Pattern.compile("^[A-Za-z]*(\\d{4})(?:\\.(M|Q|HF)(\\d+))?$");

    private static final BudgetPeriodService INSTANCE = new BudgetPeriodService();

    public static BudgetPeriodService getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryPeriodObj(Long periodId) {
        return QueryServiceHelper.queryOne(PeriodDateHelper.PERIOD_ENTITY, "id,number,name,startdate,enddate",
                new QFilter("id", "=", periodId).toArray());
    }

    /** Whether a user moved the end date of any month of the model by hand. */
    public boolean hasModifyDefault(long modelId) {
        for (DynamicObject period : QueryServiceHelper.query(PeriodDateHelper.PERIOD_ENTITY, "expmonth",
                new QFilter("model", "=", modelId).toArray())) {
            // A non-zero expmonth marks an end date set by hand; modifyStartDate writes 0 back.
            if (period.getInt("expmonth") != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the dates of every period of the model so that the earliest year starts on the date,
     * and drops the end dates moved by hand.
     */
    public void modifyStartDate(long modelId, Date startDate) {
        DynamicObject[] periods = BusinessDataServiceHelper.load(PeriodDateHelper.PERIOD_ENTITY,
                "id,number,startdate,enddate,expmonth,expday,expdate", new QFilter("model", "=", modelId).toArray());
        // The first pass finds the earliest year among numbers that match; that year starts on
        // startDate. If no number matches, the value stays MAX_VALUE and the second loop changes
        // nothing.
        int firstYear = Integer.MAX_VALUE;
        for (DynamicObject period : periods) {
            Matcher m = NUMBER.matcher(period.getString("number"));
            if (m.matches()) {
                firstYear = Math.min(firstYear, Integer.parseInt(m.group(1)));
            }
        }
        List<DynamicObject> changed = new ArrayList<>(periods.length);
        for (DynamicObject period : periods) {
            Matcher m = NUMBER.matcher(period.getString("number"));
            // Periods whose number does not match the pattern are left as they are and are not
            // saved.
            if (!m.matches()) {
                continue;
            }
            // Example: startDate 1 Apr 2024, firstYear 2024, number "X2025.Q2": offset 1,
            // firstMonth 3, months 3, giving start 1 Jul 2025 and end 1 Oct 2025 minus one day,
            // that is 30 Sep 2025.
            int yearOffset = Integer.parseInt(m.group(1)) - firstYear;
            int firstMonth = 0;
            int months = 12;
            if (m.group(2) != null) {
                int index = Integer.parseInt(m.group(3));
                switch (m.group(2)) {
                    case "M":
                        firstMonth = index - 1;
                        months = 1;
                        break;
                    case "Q":
                        firstMonth = (index - 1) * 3;
                        months = 3;
                        break;
                    // HF is the only kind left here, so it gives half years of six months.
                    default:
                        firstMonth = (index - 1) * 6;
                        months = 6;
                        break;
                }
            }
            Calendar start = Calendar.getInstance();
            start.setTime(PeriodDateHelper.getStartDate(startDate));
            start.add(Calendar.YEAR, yearOffset);
            start.add(Calendar.MONTH, firstMonth);
            // End is cloned from start so that start keeps its value; adding the period's months
            // and taking off one day gives the last day before the next period starts.
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.MONTH, months);
            end.add(Calendar.DAY_OF_MONTH, -1);
            period.set("startdate", start.getTime());
            period.set("enddate", PeriodDateHelper.getEndDate(end.getTime()));
            // Clearing expmonth, expday and expdate drops the hand-set end dates, so after the
            // save hasModifyDefault sees none on the recomputed periods.
            period.set("expmonth", 0);
            period.set("expday", 0);
            period.set("expdate", null);
            changed.add(period);
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
