/*
 * Handles the member import action by choosing an import form from the selected dimension and
 * opening it as a modal dialog. Account and Entity get their own forms, and non-system dimensions
 * get the user-defined form with a caption naming the dimension. Currency instead goes through a
 * permission check and opens the bdcurrency F7 selector. The modal's close callback returns to the
 * plugin under refreshMemberCloseBack so it can react when the import closes.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.jetbrains.annotations.NotNull;

/**
 *@Description 维度成员  导入子成员节点
 */
public class MemberSysImportAction extends BaseOperationAction {


    public MemberSysImportAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
    }

    @Override
    public void doAction() {
        super.doAction();
        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        String dimensionName = getDimInfo().getDimension().getName();
        String dimensionNumber = getDimInfo().getDimension().getNumber();
        boolean isSysDimension = getDimInfo().getDimension().isSysDimension();
        // These values are read up front and passed to the import form as custom parameters below.
        String entityNumber = getDimInfo().getDimension().getMembermodel();
        FormShowParameter showParameter = new FormShowParameter();
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            showParameter.setFormId("epm_sysimport_account");
        } else if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
            showParameter.setFormId("epm_sysimport_entity");
        } else if (SysDimensionEnum.Currency.getNumber().equals(dimensionNumber)) {
            //【新增】按钮的权限校验
            try {
                // Requires the plugin to be an AbstractFormPlugin; a failed check shows a tip and
                // returns without opening anything.
                if (!((AbstractFormPlugin) getPlugin()).checkDimPermission("new", "Currency", "Currency", getDimInfo().getViewId())) {
                    getView().showTipNotification(ResManager.loadKDString("您没有新增币种的功能权限。", "DimensionManagerList_62", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            } catch (Throwable e) {
                // If the check itself throws, the exception goes to dealException and execution
                // still falls through to the F7 selection below.
                CommonServiceHelper.dealException(getView(), "beforeClick", e);
            }

            // Currency is imported through the bdcurrency base-data selector rather than an import
            // form. The plugin, cast to BaseDimensionManager, is registered as the before-F7
            // listener before the click. The method then returns, so no modal is shown.
            BasedataEdit edit = (BasedataEdit)getView().getControl("bdcurrency");
            edit.addBeforeF7SelectListener((BaseDimensionManager)getPlugin());
            edit.click();
            return;
        }
        // Non-system dimensions replace any form chosen above with the user-defined import form,
        // captioned with the dimension name.
        if (!isSysDimension) {
            showParameter.setFormId("epm_sysimport_userdefine");
            showParameter.setCaption(ResManager.loadResFormat("成员导入 - %1", "DimensionManagerList_21", "epm-eb-formplugin", dimensionName));
        } //自定义维度
        showParameter.setCustomParam("viewId", getDimInfo().getViewId());
        showParameter.setCustomParam("memberKey", entityNumber);
        showParameter.setCustomParam("dimensionId", dimensionId);
        showParameter.setCustomParam("dimensionNumber", dimensionNumber);
        showParameter.setCustomParam("dimensionName", dimensionName);
        showParameter.setCustomParam("model", modelId);
        // When the modal closes, the plugin receives the event under the key
        // refreshMemberCloseBack.
        CloseCallBack closeCallBack = new CloseCallBack(this.getPlugin(), "refreshMemberCloseBack");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    @Override
    public void afterAction() {
        super.afterAction();
    }
}
