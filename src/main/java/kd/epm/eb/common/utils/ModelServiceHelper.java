package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/** The application a model belongs to, from its report type (epm_model.reporttype). */
public class ModelServiceHelper {

    private static String reportType(Long modelId) {
        DynamicObject row = QueryServiceHelper.queryOne("epm_model", "id,reporttype", new QFilter("id", "=", modelId).toArray());
        return row == null ? null : row.getString("reporttype");
    }

    public static boolean isBGMDModel(Long modelId) {
        return ApplicationTypeEnum.isBGMD(reportType(modelId));
    }

    public static boolean isOldEbModel(Long modelId) {
        String type = reportType(modelId);
        return type == null || ApplicationTypeEnum.isEB(type);
    }

    /** Whether the model record is one of the budget application. */
    public static boolean isEBModel(DynamicObject model) {
        if (model == null) {
            return false;
        }
        String type = model.getString("reporttype");
        if (type == null) {
            type = reportType(model.getLong("id"));
        }
        return type == null || ApplicationTypeEnum.isEB(type);
    }
}
