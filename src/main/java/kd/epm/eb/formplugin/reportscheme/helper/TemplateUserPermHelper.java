/*
 * Answers template and model permission questions for users. getHasPermTemplateIdSet gathers the
 * current user's id together with the user's direct and expanded group ids, then queries
 * eb_templateuser_entity for budget-type templates of a model assigned to any of those ids.
 * getAdminUserOrGroups reads model permission entries from epm_modelperm and keeps those of the
 * requested user type. The two methods share no state.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.UserTypeEnum;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

public class TemplateUserPermHelper {


    /**
     * Returns the ids of budget templates in the model that are granted to the current user
     * directly or through any of the user's groups.
     */
    public Set<Long> getHasPermTemplateIdSet(Long modelId) {
        Set<Long> result = new HashSet<>(16);

        long currUserId = RequestContext.get().getCurrUserId();
        Set<Long> userAndGroupIds = new HashSet<>(16);
        // Direct groups come first; getAllUserGroupIds then expands from them. Each result is
        // merged only if non-empty.
        Set<Long> groupIdSet = UserUtils.queryAllGroupByUserId(currUserId);
        Set<Long> allUserGroupIds = UserUtils.getAllUserGroupIds(groupIdSet);
        if (CollectionUtils.isNotEmpty(groupIdSet)) {
            userAndGroupIds.addAll(groupIdSet);
        }
        if (CollectionUtils.isNotEmpty(allUserGroupIds)) {
            userAndGroupIds.addAll(allUserGroupIds);
        }
        // The user id goes into the same set as the group ids because the single userid field is
        // matched against users and groups alike.
        userAndGroupIds.add(currUserId);

        QFilter filter = new QFilter("modelid", "=", modelId);
        filter.and("templatetype", "=", TemplateTypeEnum.BUDGET.getCode());
        filter.and("userid", "in", userAndGroupIds);
        DynamicObjectCollection collection = QueryServiceHelper.query("eb_templateuser_entity", "templateid", filter.toArray());

        // No matching rows returns an empty mutable set.
        if (CollectionUtils.isEmpty(collection)) {
            return result;
        }
        for (DynamicObject dynamicObject : collection) {
            result.add(dynamicObject.getLong("templateid"));
        }

        return result;

    }


    /***
     * 获取管理员用户 或者 用户组
     * @param userType 用户类型
     * @param modelId 模型ID
     * @return 用户ID 或者 用户组ID
     */
    public static List<Long> getAdminUserOrGroups(String userType, Long modelId) {
        List<Long> selectedIds = new ArrayList<>(16);

        QFilter filter = new QFilter("model", "=", modelId);
        DynamicObject[] modelManagerList = BusinessDataServiceHelper.load("epm_modelperm",
                "model, modelpermentry, etype, eusers",
                filter.toArray());
        // A null or empty load result returns an empty list.
        if (modelManagerList != null && modelManagerList.length > 0) {
            for (DynamicObject dynamicObject : modelManagerList) {
                DynamicObjectCollection modelpermentry = dynamicObject.getDynamicObjectCollection("modelpermentry");
                for (DynamicObject object : modelpermentry) {
                    String etype = object.getString("etype");
                    // eusers.id is read for both entry types, so it holds a user id or a group id
                    // depending on etype.
                    long userId = object.getLong("eusers.id");

                    // A userType matching neither the USER nor the USERGROUP code yields an empty
                    // list. Ids repeated across permission rows are kept, since the result is a
                    // list.
                    if (UserTypeEnum.USER.getCode().equals(userType)) {
                        if (UserTypeEnum.USER.getCode().equals(etype)) {
                            selectedIds.add(userId);
                        }
                    } else if (UserTypeEnum.USERGROUP.getCode().equals(userType)) {
                        if (UserTypeEnum.USERGROUP.getCode().equals(etype)) {
                            selectedIds.add(userId);
                        }
                    }
                }
            }
        }
        return selectedIds;
    }


}
