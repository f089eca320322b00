package kd.epm.eb.model.permission;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * Who manages a model: the users and user groups in the model's permission entry (epm_modelperm).
 */
public class MemberPermHelper {
    static final String MODEL_PERM = "epm_modelperm";
    static final String USER = "bos_user";
    static final String USER_GROUP = "bos_usergroup";

    protected MemberPermHelper() {
    }

    /** The models the current user manages. */
    public static Set<Long> getLimitedModelListByUser() {
        return managedModels(RequestContext.get().getCurrUserId(), null);
    }

    /** The models of the application (epm_model.reporttype) that the current user manages. */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
        return managedModels(RequestContext.get().getCurrUserId(), application);
    }

    /** The models of the application (all when null) that the user manages. */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, Long userId) {
        return managedModels(userId == null ? RequestContext.get().getCurrUserId() : userId, application);
    }

    /** Whether the user manages the model, which gives access to every member of it. */
    public static boolean ifUserHasRootPermByModel(Long userId, Long modelId) {
        return userId != null && modelId != null && managedModels(userId, null).contains(modelId);
    }

    /** Whether the current user manages the model. */
    public static boolean isModelManager(Long modelId) {
        return ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), modelId);
    }

    private static Set<Long> managedModels(long userId, ApplicationTypeEnum application) {
        Set<Long> groups = new HashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bos_usergroupstaff", "usergroup",
                new QFilter("user", "=", userId).toArray())) {
            groups.add(row.getLong("usergroup"));
        }
        Set<Long> models = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(MODEL_PERM,
                "model, modelpermentry.etype, modelpermentry.eusers", new QFilter[0])) {
            String type = row.getString("modelpermentry.etype");
            long member = row.getLong("modelpermentry.eusers");
            boolean mine = USER_GROUP.equals(type) ? groups.contains(member) : member == userId;
            if (mine) {
                models.add(row.getLong("model"));
            }
        }
        if (application != null && !models.isEmpty()) {
            String type = application.getIndex();
            Set<Long> ofApp = new HashSet<>(models.size());
            for (DynamicObject row : QueryServiceHelper.query("epm_model", "id",
                    new QFilter("id", "in", models).and("reporttype", "=", type).toArray())) {
                ofApp.add(row.getLong("id"));
            }
            return ofApp;
        }
        return models;
    }

}
