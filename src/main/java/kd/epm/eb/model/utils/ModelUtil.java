package kd.epm.eb.model.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * Models (epm_model) and the applications they belong to (reporttype = the application's index).
 */
public class ModelUtil {
    static final String MODEL = "epm_model";
    /** List column of the business model, hidden for models without business models. */
    static final String BIZ_MODEL_COLUMN = "bussmodel";

    private ModelUtil() {
    }

    private static String reportType(Long modelId) {
        if (modelId == null || modelId == 0L) {
            return null;
        }
        DynamicObject model = QueryServiceHelper.queryOne(MODEL, "reporttype", new QFilter("id", "=", modelId).toArray());
        return model == null ? null : model.getString("reporttype");
    }

    /** Whether the model belongs to the budget control application (no business models). */
    public static boolean isBGModel(Long modelId) {
        return ApplicationTypeEnum.BG.getIndex().equals(reportType(modelId));
    }

    public static boolean isEbModel(Long modelId) {
        return ApplicationTypeEnum.EB.getIndex().equals(reportType(modelId));
    }

    public static boolean isEbOrBgModel(Long modelId) {
        String type = reportType(modelId);
        return ApplicationTypeEnum.EB.getIndex().equals(type) || ApplicationTypeEnum.BG.getIndex().equals(type);
    }

    /** Hides the business model column for models that have none. */
    public static void hideBussModelNameByEbOrBgModel(Set<String> columnsToHide, Long modelId) {
        if (isEbOrBgModel(modelId)) {
            columnsToHide.add(BIZ_MODEL_COLUMN);
        }
    }

    /** The application of the page (by its app id); null for other applications. */
    public static ApplicationTypeEnum queryApp(IFormView view) {
        String appId = getOtherAppNum(view);
        if (appId != null) {
            for (ApplicationTypeEnum app : ApplicationTypeEnum.values()) {
                if (app.getAppnum().equalsIgnoreCase(appId)) {
                    return app;
                }
            }
        }
        return null;
    }

    /** The app id of the page. */
    public static String getOtherAppNum(IFormView view) {
        for (IFormView v = view; v != null; v = v.getParentView() == v ? null : v.getParentView()) {
            if (v.getFormShowParameter() != null && v.getFormShowParameter().getAppId() != null) {
                return v.getFormShowParameter().getAppId();
            }
        }
        return null;
    }

    /** Models of the page's application; every model when the page belongs to none. */
    public static QFilter getModelQfilterByApp(IFormView view) {
        ApplicationTypeEnum app = queryApp(view);
        if (app != null) {
            return new QFilter("reporttype", "=", app.getIndex());
        }
        List<String> all = new ArrayList<>(ApplicationTypeEnum.values().length);
        for (ApplicationTypeEnum each : ApplicationTypeEnum.values()) {
            all.add(each.getIndex());
        }
        return new QFilter("reporttype", "in", all);
    }

    /** The models of the page's application the user may open; with onlyManaged, those they manage. */
    public static Set<Long> getModelIds(IFormView view, boolean onlyManaged) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject model : QueryServiceHelper.query(MODEL, "id", getModelQfilterByApp(view).toArray(), "number")) {
            ids.add(model.getLong("id"));
        }
        if (onlyManaged) {
            ids.retainAll(MemberPermHelper.getLimitedModelListByUser());
        }
        return ids;
    }

    /** Filters of the models the page may list. */
    public static List<QFilter> getModelFilter(IFormView view) {
        return getModelFilter(view, false);
    }

    /** Filters of the models the page may list; with onlyManaged, those the user manages. */
    public static List<QFilter> getModelFilter(IFormView view, boolean onlyManaged) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(getModelQfilterByApp(view));
        if (onlyManaged) {
            filters.add(new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser()));
        }
        return filters;
    }

    /** Models of the application whose form the user has the permission item on. */
    public static Set<Long> getModelIdsWithPermItem(String formId, ApplicationTypeEnum app, String permItemId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject model : QueryServiceHelper.query(MODEL, "id",
                new QFilter("reporttype", "=", app.getIndex()).toArray(), "number")) {
            ids.add(model.getLong("id"));
        }
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                app.getAppnum(), formId, permItemId);
        if (!perm.hasAllOrgPerm()) {
            ids.retainAll(perm.getHasPermOrgs());
        }
        return ids;
    }

    /** Models of the application whose form the user may view. */
    public static Set<Long> getModelIdsWithPerm(String formId, ApplicationTypeEnum app) {
        return getModelIdsWithPermItem(formId, app, null);
    }

    /** The first model of the application the user may view on the form; 0 when none. */
    public static Long getDefaultModel(String formId, ApplicationTypeEnum app) {
        if (app == null) {
            return 0L;
        }
        Set<Long> ids = getModelIdsWithPerm(formId, app);
        return ids.isEmpty() ? 0L : ids.iterator().next();
    }
}
