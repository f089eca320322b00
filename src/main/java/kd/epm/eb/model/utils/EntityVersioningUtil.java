package kd.epm.eb.model.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;

/**
 * Effective dates of organization versions, which cannot be before the model's first period.
 */
public class EntityVersioningUtil {
    private EntityVersioningUtil() {
    }

    /** The start of the model's earliest budget period; null when it has none. */
    public static Date getModelBeginDate(Long modelId) {
        Date begin = null;
        for (DynamicObject period : QueryServiceHelper.query("epm_bperiodmembertree", "startdate",
                new QFilter("model", "=", modelId).toArray())) {
            Date start = period.getDate("startdate");
            if (start != null && (begin == null || start.before(begin))) {
                begin = start;
            }
        }
        return begin;
    }

    /** Why the effective date cannot be used in the model; null when it can. */
    public static String checkModelDate(Long modelId, Date effectiveDate) {
        if (effectiveDate == null) {
            return ResManager.loadKDString("请填写生效日期。", "EntityVersioningUtil_0", "epm-eb-business");
        }
        Date begin = getModelBeginDate(modelId);
        if (begin != null && effectiveDate.before(begin)) {
            return ResManager.loadResFormat("生效日期不能早于体系开始日期%1。", "EntityVersioningUtil_1", "epm-eb-business",
                    DateTimeUtils.format(begin, "yyyy-MM-dd"));
        }
        return null;
    }
}
