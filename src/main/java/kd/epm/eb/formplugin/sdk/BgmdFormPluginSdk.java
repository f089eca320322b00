/*
 * Static entry points that wrap any plugin object in a new BgmdFormPluginSdkImpl and forward
 * permission calls to it, so the caller itself does not have to implement EBPermission. No state
 * is kept between calls, because every call builds its own wrapper. checkDimPermission takes the
 * user and model ids from the wrapper, grants access to model administrators at once, and
 * otherwise looks up manager-level member permissions.
 */
package kd.epm.eb.formplugin.sdk;

import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 通过反射包装插件对象，对外提供权限校验相关的静态调用入口
 */
public class BgmdFormPluginSdk {

    /**
     * The plugin object is reached only through reflection inside the wrapper, so any object that
     * exposes the expected getters works.
     */
    private static BgmdFormPluginSdkImpl getImpl(Object invoke) {
        return new BgmdFormPluginSdkImpl(invoke);
    }

    public static void checkViewPermPreOpen(Object invoke, PreOpenFormEventArgs e) {
        getImpl(invoke).checkViewPermPreOpen(e);
    }

    public static void checkPermission(Object invoke, IFormView view, String permKey) {
        getImpl(invoke).checkPermission(view, permKey);
    }

    public static String getBizAppId4BGRP(Object invoke) {
        return getImpl(invoke).getBizAppId4BGRP();
    }

    public static int checkItemPermission(Object invoke, long userId, long dimObjId, String appId, String entityNumber, String permItemId) {
        return getImpl(invoke).checkItemPermission(userId, dimObjId, appId, entityNumber, permItemId);
    }

    /**
     * Returns true for a model administrator; otherwise returns true only when memberNum is among
     * the member numbers the user may manage in dimNum under viewId.
     */
    public static boolean checkDimPermission(Object invoke, String operate, String dimNum, String memberNum, Long viewId) {
        BgmdFormPluginSdkImpl impl = getImpl(invoke);
        Long userId = impl.getUserId();
        Long modelId = impl.getModelId();
        //如果有主角色-模型管理员,直接返回true
        boolean ifUserHasRootPerm = MemberPermHelper.ifUserHasRootPermByModel(userId, modelId);
        if (ifUserHasRootPerm) {
            return true;
        }
        //如果没有模型管理员权限,再判断配置的维度成员权限
        Set<String> permMembNumbers =
                DimMembPermHelper.getPermMembNumbers(dimNum, modelId, 0L, viewId, DimMembPermType.MANAGER, true);

        // A null set means no permission; for example memberNum "X" with the set {"A","X"} gives
        // true, and with null gives false.
        return permMembNumbers != null && permMembNumbers.contains(memberNum);
    }

    /**
     * A pass-through that needs no plugin object, for callers that already hold the user and model
     * ids.
     */
    public static boolean ifUserHasRootPermByModel(Long userId, Long modelId) {
        return MemberPermHelper.ifUserHasRootPermByModel(userId, modelId);
    }
}
