package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 新增预算期间: adds a child of the selected budget period as a member is added (the member form of
 * the budget period tree, with the checks of MemberAddNewAction), the form opened as a dialog.
 */
public class BudgetPeriodAddNewAction extends MemberAddNewAction {

    public BudgetPeriodAddNewAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    protected FormShowParameter getShowParameter() {
        FormShowParameter showParameter = super.getShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }
}
