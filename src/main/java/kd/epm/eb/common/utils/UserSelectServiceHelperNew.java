package kd.epm.eb.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.model.UserSelectModel;

/**
 * The selections a user last made on a form (epm_userselect: modifier, application, entity = the
 * form, model, date).
 */
public class UserSelectServiceHelperNew {

    /**
     * The user's latest selection on the view's form, in the application when its record names one;
     * null when the user made none.
     */
    public static UserSelectModel getUserSelect(Long userId, String fields, ApplicationTypeEnum app, IFormView view) {
        String formId = view.getFormShowParameter() == null ? null : view.getFormShowParameter().getFormId();
        QFilter filter = new QFilter("modifier", "=", userId).and("entity", "=", formId == null ? view.getEntityId() : formId);
        for (DynamicObject row : QueryServiceHelper.query("epm_userselect", fields, filter.toArray(), "date desc")) {
            String application = row.getString("application");
            if (app == null || StringUtils.isEmpty(application) || app.getAppnum().equals(application)
                    || app.getIndex().equals(application)) {
                UserSelectModel select = new UserSelectModel();
                long modelId = row.getLong("model");
                select.setModel(modelId == 0L ? null : modelId);
                return select;
            }
        }
        return null;
    }

    /** The selections that pass the filters, the latest first. */
    public static DynamicObjectCollection queryUserSelectBys(String fields, QFilter[] filters) {
        return QueryServiceHelper.query("epm_userselect", fields, filters, "date desc");
    }

    /** The selection of a record of epm_userselect. */
    public static UserSelectModel transformDynamicObjectToUserSelect(DynamicObject row) {
        UserSelectModel select = new UserSelectModel();
        long modelId = row.getLong("model");
        select.setModel(modelId == 0L ? null : modelId);
        return select;
    }

    /** The current user's selections on the view's form (its task page), latest first, by id. */
    public static Map<Object, DynamicObject> queryUserSelectByTask(IFormView view) {
        String formId = view.getFormShowParameter() == null ? null : view.getFormShowParameter().getFormId();
        QFilter filter = new QFilter("modifier", "=", UserUtils.getUserId()).and("entity", "=", formId == null ? view.getEntityId() : formId);
        Map<Object, DynamicObject> selects = new LinkedHashMap<>(4);
        for (DynamicObject row : QueryServiceHelper.query("epm_userselect", "id,model,model.id,application,date", filter.toArray(), "date desc")) {
            selects.put(row.get("id"), row);
        }
        return selects;
    }
}
