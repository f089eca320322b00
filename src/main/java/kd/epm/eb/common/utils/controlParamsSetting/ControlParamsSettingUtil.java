package kd.epm.eb.common.utils.controlParamsSetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The control parameters of a model, kept in eb_param (number, value, model): a parameter of a
 * bill type is numbered "number_billType"; a model's value wins over the one for all models.
 */
public class ControlParamsSettingUtil {

    private static String param(Long modelId, String number, String defaultValue) {
        String common = defaultValue;
        for (DynamicObject row : QueryServiceHelper.query("eb_param", "model,value", new QFilter("number", "=", number).toArray())) {
            long model = row.getLong("model");
            if (modelId != null && model == modelId) {
                return row.getString("value");
            }
            if (model == 0L) {
                common = row.getString("value");
            }
        }
        return common;
    }

    private static boolean flag(Long modelId, String number, boolean defaultValue) {
        String value = param(modelId, number, null);
        return value == null ? defaultValue : "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /** Whether adjustment bills of the type show the budget balance. */
    public static boolean isShowBudgetBalance(Long modelId, String billType, boolean ebParam) {
        return flag(modelId, "showbudgetbalance_" + billType, ebParam);
    }

    /** Whether adjustment bills of the type show the limit balance. */
    public static boolean isShowLimitBalance(Long modelId, String billType, boolean ebParam) {
        return flag(modelId, "showlimitbalance_" + billType, false);
    }

    /** Whether adjustment bills of the type adjust the internal company dimension too. */
    public static boolean isAdjustInternalCompany(Long modelId, String billType) {
        return flag(modelId, "adjustinternalcompany_" + billType, false);
    }

    /** Whether cancelling the preparation of a report asks for confirmation. */
    public static boolean getUnWeaveReportConfirm(Long modelId) {
        return flag(modelId, "unweavereportconfirm", false);
    }

    /** Whether the business model's adjustments follow the member mapping. */
    public static boolean isAdjustByMapping(Long modelId, Long bizModelId) {
        return flag(modelId, "adjustbymapping_" + bizModelId, false);
    }

    /** How the audit trail is shown on adjustment bills of the type ("0" when not set). */
    public static String getAuditTrailShow(Long modelId, String billType, boolean bgModel) {
        return param(modelId, "audittrailshow_" + billType, "0");
    }

    /** Whether reports of parent organisations may not be submitted. */
    public static boolean forbidCommitParent(Long modelId) {
        return flag(modelId, "forbidcommitparent", false);
    }

    /** Whether rows of adjustment bills of the type may repeat a combination of members. */
    public static boolean isAllowSameDim(Long modelId, String billType) {
        return flag(modelId, "allowsamedim_" + billType, false);
    }
}
