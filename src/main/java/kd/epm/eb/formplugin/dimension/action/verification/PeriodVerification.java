/*
 * Adds one rule for accounting period dimension members: once the base checks pass, manual add-new
 * is always refused with a tip, while the other actions keep the base behaviour.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

/**
 * 会计期间维度校验能力
 */
public class PeriodVerification extends BaseMemberVerification {

    public PeriodVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {
        super(dimInfo, action, plugin, view, pageCache);
    }

    @Override
    protected boolean verifyAddNew() {
        return super.verifyAddNew()
                && checkOwnAddNew();
    }

    /**
     * Reached only when the base verifyAddNew passes, and it always returns false after showing
     * the tip.
     */
    private boolean checkOwnAddNew() {
        this.getView().showTipNotification(ResManager.loadKDString("期间维度不允许手工新增成员。", "PeriodAction_0", "epm-eb-cube", new Object[0]));
        return false;
    }
}
