package kd.epm.eb.business.paramssetting;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

/**
 * Helpers of the report workbench's parameters.
 */
public class ReportWorkBenchParamsHelper {
    private static final ReportWorkBenchParamsHelper INSTANCE = new ReportWorkBenchParamsHelper();

    public static ReportWorkBenchParamsHelper getInstance() {
        return INSTANCE;
    }

    /** The budget years (BudgetPeriod members) the model's task packages (eb_tasklist) are for, in order. */
    public List<Member> getTaskYear(Long modelId, IModelCacheHelper cache) {
        Set<Long> yearIds = new LinkedHashSet<>();
        for (DynamicObject list : QueryServiceHelper.query("eb_tasklist", "year", new QFilter("model", "=", modelId).toArray(), "year.number")) {
            long yearId = list.getLong("year");
            if (yearId != 0L) {
                yearIds.add(yearId);
            }
        }
        List<Member> years = new ArrayList<>(yearIds.size());
        for (Long yearId : yearIds) {
            Member year = cache.getMember("BudgetPeriod", 0L, yearId);
            if (year != null) {
                years.add(year);
            }
        }
        return years;
    }
}
