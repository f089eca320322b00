/*
 * Base class for dimension-management form plugins: it runs member actions through a fixed
 * lifecycle and gates them by member permission. Subclasses supply the dimension context and map
 * an action key to an IAction. executeAction binds the key and parameters to the action, runs
 * beforeAction, then doAction and afterAction, and logs timing stats that are shared with the
 * action. A model-admin flag in the page cache lets admins skip per-function permission checks.
 */
package kd.epm.eb.formplugin.dimension;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.common.enums.dimensionEnums.MemberFunctionPermEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 维度管理表单插件抽象实现类
 */
public abstract class AbstractDimFormPlugin extends MainSubAbstractFormPlugin {
    public static final Log log = LogFactory.getLog(AbstractDimFormPlugin.class);

    protected static final String CACHE_MODEL_ADMIN = "isModelAdmin";

    protected abstract IAction getAction(String actionKey, DimManagerInfo dimManagerInfo);

    @Override
    protected abstract DimManagerInfo getDimManagerInfo();

    /**
     * Allows the action when the user is a model admin or the key has no MemberFunctionPermEnum.
     * Otherwise it checks the function against the dimension number, member number and view id,
     * and shows a tip naming the function when that check fails.
     */
    protected boolean memberPermCheck(String actionKey, @NotNull DimManagerInfo dimManagerInfo) {
        if (isModelAdmin(dimManagerInfo)) {
            return true;
        }
        MemberFunctionPermEnum memberPermEnum = MemberFunctionPermEnum.getMemberPermEnum(actionKey);
        if (memberPermEnum == null) {
            return true;
        }
        if (!checkDimPermission(memberPermEnum.getFunctionKey(),
                dimManagerInfo.getDimension().getNumber(),
                dimManagerInfo.getMember().getNumber(),
                dimManagerInfo.getViewId())) {
            getView().showTipNotification(ResManager.loadResFormat("您没有%1成员的维度管理权限。", "DimensionManagerList_56", "epm-eb-formplugin", memberPermEnum.getFunctionName()));
            return false;
        }
        return true;
    }

    protected boolean isModelAdmin(@NotNull DimManagerInfo dimManagerInfo) {
        // Only a positive result is ever cached as "1", so non-admins are re-queried through
        // MemberPermHelper on every call.
        String cache = getPageCache().get(CACHE_MODEL_ADMIN);
        if (cache != null) {
            return "1".equals(cache);
        }
        boolean admin = MemberPermHelper.ifUserHasRootPermByModel(getUserId(), dimManagerInfo.getModel().getId());
        if (admin) {
            getPageCache().put(CACHE_MODEL_ADMIN, "1");
        }
        return admin;
    }

    /**
     * 执行行为
     * @param actionKey 行为
     * @param hasDoAction 是否直接行为，true为doAction
     * @param actionParams 行为回调参数
     */
    protected void executeAction(@NotNull String actionKey, boolean hasDoAction, Object... actionParams) {

        // A key with no matching action returns before any stats are created, so nothing is logged
        // for it.
        IAction action = getAction(actionKey, getDimManagerInfo());

        if (action == null) {
            return;
        }

        action.setActionKey(actionKey);
        action.setActionParams(actionParams);
        // Key and parameters must be set before this call, because the stats labels read
        // getActionKey.
        executeAction(action, hasDoAction);
    }

    /**
     * 执行行为
     * @param action 行为
     * @param hasDoAction 是否直接行为，true为doAction
     */
    protected void executeAction(@NotNull IAction action, boolean hasDoAction) {

        LogStats stats = new LogStats("budget-log : ");
        stats.add("begin-" + action.getActionKey());
        // The action receives the same LogStats, so steps it records appear in the single log line
        // written in the finally block.
        action.setStats(stats);

        try {

            if (hasDoAction) {
                executeAction(action);
            } else {
                action.beforeAction();
                // When beforeAction leaves the action in callback mode, doAction is not run here.
                // The finally block still logs the "end" entry.
                if (action.isCallBack()) {
                    return;
                }
                // beforeAction 是否执行doAction
                if (action.isBeforeAction()) {
                    executeAction(action);
                }
            }

        } finally {
            stats.addInfo("end-" + action.getActionKey());
            log.info(stats.toString());
        }

    }

    /**
     * 执行行为
     * @param actionKey 行为
     */
    protected void executeAction(@NotNull String actionKey) {
        // The short form always takes the beforeAction path with no action parameters.
        executeAction(actionKey, false);
    }

    /**
     * 执行行为
     * @param action 行为
     */
    protected void executeAction(@NotNull IAction action) {
        try {
            action.doAction();
        } finally {
            // afterAction runs even when doAction throws. The exception still propagates to the
            // caller.
            action.afterAction();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Only the "memberExport" close is handled: its return data and the view are passed to
        // ViewPluginTaskHelper.
        if ("memberExport".equals(event.getActionId())) {
            ViewPluginTaskHelper.callBack(event.getReturnData(), getView());
        }
    }

}
