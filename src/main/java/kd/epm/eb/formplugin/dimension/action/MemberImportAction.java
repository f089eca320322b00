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
 * 成员导入: opens the member import form for the dimension (the members of another dimension or view taken in); the page reloads its members when the form closes.
 */
public class MemberImportAction extends BaseOperationAction {

    public MemberImportAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter showParameter = getDimFormParameter("eb_memberimport", "refreshMemberCloseBack");
        showParameter.setCaption(ResManager.loadResFormat("成员导入 - %1", "DimensionManagerList_21", "epm-eb-formplugin",
                getDimInfo().getDimension().getName()));
        getView().showForm(showParameter);
    }
}
