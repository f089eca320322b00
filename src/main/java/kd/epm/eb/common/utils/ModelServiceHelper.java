package kd.epm.eb.common.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * The application a model belongs to, from its report type (epm_model.reporttype); the model's
 * managers, from epm_modelperm (model, modelpermentry: etype user/usergroup, eusers).
 */
public class ModelServiceHelper {

    /** Whether the current user manages the model. */
    public static boolean isModelManager(Long modelId) {
        return isUserHasRootPermByModel(UserUtils.getUserId(), modelId);
    }

    /** Whether the user manages the model, himself or through one of his user groups. */
    public static boolean isUserHasRootPermByModel(Long userId, Long modelId) {
        if (userId == null || modelId == null) {
            return false;
        }
        return managedModels(userId, new QFilter("model", "=", modelId)).contains(modelId);
    }

    /** The models the current user manages, of the application if one is given. */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum app) {
        QFilter filter = null;
        if (app != null) {
            Set<Long> models = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("epm_model", "id",
                    new QFilter("reporttype", "=", app.getIndex()).toArray())) {
                models.add(row.getLong("id"));
            }
            filter = new QFilter("model", "in", models);
        }
        return managedModels(UserUtils.getUserId(), filter);
    }

    /** The names of the model's managers (users, and the users of its manager groups). */
    public static Set<String> getModelManagerName(long modelId) {
        Set<String> names = new LinkedHashSet<>();
        UserUtils.getUserInfo(getModelManagerIds(modelId), true).forEach(info -> names.add(info.getName()));
        return names;
    }

    /** The ids of the model's managers (users, and the users of its manager groups). */
    public static Set<Long> getModelManagerIds(long modelId) {
        Set<Long> users = new LinkedHashSet<>();
        Set<Long> groups = new LinkedHashSet<>();
        for (DynamicObject[] entry : managerEntries(new QFilter("model", "=", modelId))) {
            long id = idOf(entry[1].get("eusers"));
            (isGroup(entry[1].getString("etype")) ? groups : users).add(id);
        }
        UserUtils.queryAllUserGroupMap(UserUtils.getAllUserGroupIds(groups)).values().forEach(users::addAll);
        return users;
    }

    private static Set<Long> managedModels(Long userId, QFilter filter) {
        Set<Long> groups = userGroupsWithParents(userId);
        Set<Long> models = new LinkedHashSet<>();
        for (DynamicObject[] entry : managerEntries(filter)) {
            long id = idOf(entry[1].get("eusers"));
            boolean group = isGroup(entry[1].getString("etype"));
            if (group ? groups.contains(id) : userId == id) {
                models.add(idOf(entry[0].get("model")));
            }
        }
        return models;
    }

    /** Each manager entry of epm_modelperm with its head: {head, entry}. */
    private static List<DynamicObject[]> managerEntries(QFilter filter) {
        List<DynamicObject[]> entries = new ArrayList<>();
        for (DynamicObject head : BusinessDataServiceHelper.load("epm_modelperm",
                "model,modelpermentry,etype,eusers", filter == null ? null : filter.toArray())) {
            if (head.getDynamicObjectCollection("modelpermentry") == null) {
                continue;
            }
            for (DynamicObject entry : head.getDynamicObjectCollection("modelpermentry")) {
                entries.add(new DynamicObject[] {head, entry});
            }
        }
        return entries;
    }

    /** The id of a reference: the referenced record's, or the value itself. */
    private static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0L : Long.parseLong(value.toString());
    }

    /** The user's groups with the groups above them (a manager group counts for the groups under it). */
    private static Set<Long> userGroupsWithParents(Long userId) {
        Set<Long> groups = new LinkedHashSet<>();
        Deque<Long> todo = new ArrayDeque<>(UserUtils.queryAllGroupByUserId(userId));
        while (!todo.isEmpty()) {
            Long id = todo.poll();
            if (id != null && id != 0L && groups.add(id)) {
                DynamicObject row = QueryServiceHelper.queryOne("bos_usergroup", "parent", new QFilter("id", "=", id).toArray());
                if (row != null) {
                    todo.add(row.getLong("parent"));
                }
            }
        }
        return groups;
    }

    private static boolean isGroup(String etype) {
        return etype != null && etype.endsWith("usergroup");
    }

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
