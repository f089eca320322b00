package kd.epm.eb.model.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * The model field of list and setting forms: filled with the user's last model when the form
 * opens, and remembered when the user changes it.
 */
public class UserSelectUtil {
    private UserSelectUtil() {
    }

    /**
     * Fills the model field with the model the user last worked on in this form, or with the
     * first model when that one is gone; with onlyManaged, only models the user manages count.
     * Returns the model id, 0 when there is no model.
     */
    public static Long getModelIdAfterCreateNewData(IFormView view, String modelField, boolean onlyManaged) {
        Set<Long> managed = onlyManaged ? MemberPermHelper.getLimitedModelListByUser() : null;
        Long modelId = UserSelectUtils.getUserSelectModelId(view);
        if (modelId != null && !(QueryServiceHelper.exists("epm_model", modelId) && (managed == null || managed.contains(modelId)))) {
            modelId = null;
        }
        if (modelId == null) {
            QFilter filter = managed == null ? null : new QFilter("id", "in", managed);
            for (DynamicObject model : QueryServiceHelper.query("epm_model", "id",
                    filter == null ? new QFilter[0] : filter.toArray(), "number")) {
                modelId = model.getLong("id");
                break;
            }
        }
        if (modelId == null) {
            return 0L;
        }
        view.getModel().setValue(modelField, modelId);
        return modelId;
    }

    /** Remembers the model the user chose in this form. */
    public static void saveUserSelectWhenModelChange(IFormView view, Long modelId) {
        if (modelId != null && modelId != 0L) {
            UserSelectUtils.saveUserSelectModelId(view, modelId);
        }
    }

    /** Remembers the business model the user chose in the model. */
    public static void saveUserSelectWhenBizModelChange(IFormView view, Long modelId, Long bizModelId) {
        if (modelId != null && modelId != 0L) {
            UserSelectUtils.saveUserSelectBusinessModelId(view, modelId, bizModelId);
        }
    }

    /** The id of the base data chosen in an F7 field; null when it is empty. */
    public static Long getF7SelectId(IFormView view, String field) {
        Object value = view.getModel().getValue(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() == 0L ? null : ((Number) value).longValue();
        }
        return null;
    }
}
