package kd.epm.eb.common.permission;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * Function permissions on models: the platform's permission records whose dimension object is a
 * model (dimension "DIM_EPM_MODEL"; bos_permission, the model kept as "org").
 */
public class FunPermissionHelper {
    static final String MODEL_DIM = "DIM_EPM_MODEL";

    /**
     * 1 when the user holds the permission item of the entity (the form) of the application on the model,
     * else 0.
     */
    public static int checkItemPermission(Long userId, Long modelId, String appId, String entityNumber, String permItemId) {
        return PermissionServiceHelper.checkPermission(userId, MODEL_DIM, modelId, appId, entityNumber, permItemId);
    }

    /** The models of the application on which the current user holds the whole entity (any of its items). */
    public static Set<Long> getEffectiveByPermModel(String entityNumber, ApplicationTypeEnum application) {
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> models = new HashSet<>(16);
        for (Long modelId : modelsOf(application)) {
            if (PermissionServiceHelper.checkPermission(userId, MODEL_DIM, modelId, application.getAppnum(), entityNumber, null) == 1) {
                models.add(modelId);
            }
        }
        return models;
    }

    /** The models of the application (of the dimension entity, e.g. epm_model) on which the user holds any permission. */
    public static Set<Long> getRoleModel(Long userId, String dimEntity, ApplicationTypeEnum application) {
        return getRoleModel(userId, dimEntity, application, null, null);
    }

    /** The models of the application on which the user holds the permission item of the entity. */
    public static Set<Long> getRoleModel(Long userId, String dimEntity, ApplicationTypeEnum application, String entityNumber, String permItemId) {
        Set<Long> models = new HashSet<>(16);
        for (Long modelId : modelsOf(application)) {
            if (PermissionServiceHelper.checkPermission(userId, MODEL_DIM, modelId, null, entityNumber, permItemId) == 1) {
                models.add(modelId);
            }
        }
        return models;
    }

    /** Takes the users' function permissions on the model away. */
    public static void delPermByUser(Long modelId, List<Long> userIds) {
        if (modelId == null || userIds == null || userIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete("bos_permission", new QFilter("org", "=", modelId).and("user", "in", userIds).toArray());
    }

    private static Set<Long> modelsOf(ApplicationTypeEnum application) {
        QFilter filter = application == null ? null : new QFilter("reporttype", "=", application.getIndex());
        Set<Long> models = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("epm_model", "id", filter == null ? new QFilter[0] : filter.toArray())) {
            models.add(row.getLong("id"));
        }
        return models;
    }
}
