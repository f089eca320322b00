package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/** Which application a model or a form belongs to: the budget management one (new EB) or the older one. */
public class NewEbAppUtil {

    private static String reportType(Long modelId) {
        DynamicObject row = QueryServiceHelper.queryOne("epm_model", "id,reporttype", new QFilter("id", "=", modelId).toArray());
        return row == null ? null : row.getString("reporttype");
    }

    private static String appId(IFormView view) {
        return view == null || view.getFormShowParameter() == null ? null : view.getFormShowParameter().getAppId();
    }

    /** Whether the model is one of the budget management application. */
    public static boolean isNewEbModel(Long modelId) {
        return ApplicationTypeEnum.BGM.getIndex().equals(reportType(modelId));
    }

    /** Whether the model is one of the older budget application. */
    public static boolean isOldEbModel(Long modelId) {
        String type = reportType(modelId);
        return type == null || ApplicationTypeEnum.EB.getIndex().equals(type);
    }

    /** Whether the form is opened in the budget management application. */
    public static boolean isNewEbApp(IFormView view) {
        return ApplicationTypeEnum.BGM.getAppnum().equalsIgnoreCase(appId(view));
    }

    public static boolean isNewEbForm(IFormView view) {
        return isNewEbApp(view);
    }

    /** Whether the form is opened in the report application that works on budget models. */
    public static boolean isSpecialBGRPApp(IFormView view) {
        return ApplicationTypeEnum.BGRP.getAppnum().equalsIgnoreCase(appId(view));
    }

    /** The model's default record of the entity (e.g. eb_businessmodel, eb_dataset): the one marked default, else the first. */
    public static DynamicObject getDefaultObj(String entity, Long modelId) {
        DynamicObject first = null;
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number,name,isdefault", new QFilter("model", "=", modelId).toArray())) {
            if (row.getBoolean("isdefault")) {
                return row;
            }
            if (first == null) {
                first = row;
            }
        }
        return first;
    }

    /**
     * The model's default record of the entity (else its first), loaded with the given fields too
     * (references as records), among those that pass the filter when one is given.
     */
    public static DynamicObject getDefaultObj(String entity, Long modelId, String fields, QFilter filter) {
        QFilter byModel = new QFilter("model", "=", modelId);
        if (filter != null) {
            byModel.and(filter);
        }
        String selected = "id,number,name,isdefault" + (fields == null || fields.isEmpty() ? "" : "," + fields);
        DynamicObject first = null;
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, selected, byModel.toArray())) {
            if (row.getBoolean("isdefault")) {
                return row;
            }
            if (first == null) {
                first = row;
            }
        }
        return first;
    }

    public static Long getDefaultDatasetId(Long modelId) {
        DynamicObject row = getDefaultObj("eb_dataset", modelId);
        return row == null ? 0L : row.getLong("id");
    }
}
