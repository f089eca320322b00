/*
 * Opens the form eb_periodstartdate modally on the dimension the action works on, captioned with
 * that dimension's name; when it closes, the plug-in is called back with refreshMemberCloseBack.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 修改起始日期: opens the change of the budget periods' start date; the page reloads its members when the form closes.
 */
public class BudgetPeriodModifyStartDateAction extends BaseOperationAction {

    public BudgetPeriodModifyStartDateAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        // The parent only sets the doAction flag; the form is opened after it.
        super.doAction();
        FormShowParameter showParameter = getDimFormParameter("eb_periodstartdate", "refreshMemberCloseBack");
        // The dimension's name fills %1 of the caption, so the dimension in DimManagerInfo must be
        // set here.
        showParameter.setCaption(ResManager.loadResFormat("修改起始日期 - %1", "BudgetPeriodModifyStartDateAction_0", "epm-eb-formplugin",
                getDimInfo().getDimension().getName()));
        getView().showForm(showParameter);
    }
}
