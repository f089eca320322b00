/*
 * Adds a period rule to the member checks: editing a period member passes only when
 * MemberParamsUtils.isPeriodUserDefine reports user-defined periods for the model. All other
 * actions keep the inherited checks.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

public class BgPeriodVerification extends BaseMemberVerification{
    public BgPeriodVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, IFormPlugin plugin, @NotNull IFormView view, @NotNull IPageCache pageCache) {
        super(dimInfo, action, plugin, view, pageCache);
    }


    @Override
    protected boolean verifyEdit() {
        // 开启了自定义期间，才允许编辑期间成员
        if (!MemberParamsUtils.isPeriodUserDefine(getDimInfo().getModelId())) {
            // Throws directly rather than through dealError, so page callers also get an exception
            // instead of a tip, and verifyEdit never returns false.
            throw new KDBizException(ResManager.loadKDString(
                    "基础设置-参数配置-预算体系中的维度管理中'启用非标财年模式控制'开关已关闭，不允许修改。",
                    "BudgetPeriodStartDateModify_5",
                    "epm-eb-formplugin",
                    new Object[0]));
        }

        return true;
    }
}
