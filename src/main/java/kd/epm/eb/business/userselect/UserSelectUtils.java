package kd.epm.eb.business.userselect;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * What a user last selected on a form (epm_userselect): the model, the business model and the
 * form's whole selection as JSON, per user and form.
 */
public class UserSelectUtils {
    static final String ENTITY = "epm_userselect";
    private static final String FIELDS = "id,modifier,application,entity,model,businessmodel,date,wholeselect";

    private UserSelectUtils() {
    }

    private static long userId() {
        return RequestContext.get().getCurrUserId();
    }

    private static String formOf(IFormView view) {
        String formId = view.getFormShowParameter() == null ? null : view.getFormShowParameter().getFormId();
        return formId == null ? view.getEntityId() : formId;
    }

    private static String appOf(IFormView view) {
        return view.getFormShowParameter() == null ? null : view.getFormShowParameter().getAppId();
    }

    private static QFilter userForm(IFormView view) {
        return new QFilter("modifier", "=", userId()).and("entity", "=", formOf(view));
    }

    /** The latest selection record of the user on the form, for the model when one is given. */
    private static DynamicObject record(IFormView view, Long modelId) {
        QFilter filter = userForm(view);
        if (modelId != null) {
            filter.and("model", "=", modelId);
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS, filter.toArray(), "date desc", 1);
        return rows.length == 0 ? null : rows[0];
    }

    /** The record of the user, form and model; a new one when there is none yet. */
    private static DynamicObject recordOrNew(IFormView view, Long modelId) {
        DynamicObject row = record(view, modelId);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("modifier", userId());
            row.set("application", appOf(view));
            row.set("entity", formOf(view));
            row.set("model", modelId);
        }
        row.set("date", new Date());
        return row;
    }

    /** The model the user last worked on in this form; null when none. */
    public static Long getUserSelectModelId(IFormView view) {
        DynamicObject row = record(view, null);
        long modelId = row == null ? 0L : row.getLong("model");
        return modelId == 0L ? null : modelId;
    }

    public static void saveUserSelectModelId(IFormView view, Long modelId) {
        if (modelId != null) {
            SaveServiceHelper.save(new DynamicObject[]{recordOrNew(view, modelId)});
        }
    }

    /** The business model the user last chose in the model; null when none. */
    public static Long getUserSelectBusinessModelId(IFormView view, Long modelId) {
        DynamicObject row = record(view, modelId);
        long bizModelId = row == null ? 0L : row.getLong("businessmodel");
        return bizModelId == 0L ? null : bizModelId;
    }

    public static void saveUserSelectBusinessModelId(IFormView view, Long modelId, Long bizModelId) {
        DynamicObject row = recordOrNew(view, modelId);
        row.set("businessmodel", bizModelId);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** The whole selection last saved on the form, read as the given type; null when none. */
    public static <T> T getWholeUserSelect(IFormView view, Class<T> type) {
        return read(record(view, null), type);
    }

    /** The whole selection saved on the form for the model, read as the given type; null when none. */
    public static <T> T getWholeUserSelectByBusinessModelId(IFormView view, Long modelId, Class<T> type) {
        return read(record(view, modelId), type);
    }

    public static void saveWholeUserSelect(IFormView view, Long modelId, Object select) {
        DynamicObject row = recordOrNew(view, modelId);
        row.set("wholeselect", select == null ? null : SerializationUtils.toJsonString(select));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** Forgets what the user selected on the form in the model. */
    public static void clearUserSelectByModel(IFormView view, Long modelId) {
        DeleteServiceHelper.delete(ENTITY, userForm(view).and("model", "=", modelId).toArray());
    }

    private static <T> T read(DynamicObject row, Class<T> type) {
        String json = row == null ? null : row.getString("wholeselect");
        return json == null || json.isEmpty() ? null : SerializationUtils.fromJsonString(json, type);
    }
}
