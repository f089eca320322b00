/*
 * Guards a single operation: checkPermission returns normally when the user is allowed and throws
 * KDBizException otherwise, so the guarded action goes after the call.
 */
package kd.epm.eb.business.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 功能权限服务（预算应用的服务，经 DispatchServiceHelper 调用）：校验用户在体系上对表单某个按钮或
 * 操作（权限项）的功能权限
 */
public class EPMPermissionService {

    /** 体系管理员拥有全部权限；其他用户无该表单该权限项的功能权限时，抛出业务异常 */
    public void checkPermission(Long modelId, Long userId, String appId, String formId, String permItem) {
        // The root check runs first and short-circuits, so the item check runs only for other
        // users, and only a result of exactly 1 counts as granted.
        if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)
                || FunPermissionHelper.checkItemPermission(userId, modelId, appId, formId, permItem) == 1) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("没有该操作的功能权限，请联系管理员授权。", "EPMPermissionService_0", "epm-eb-business"));
    }
}
