/*
 * Opens the Excel member import form for the current dimension, titled with the dimension's name.
 * The close-back key refreshMemberCloseBack tells the page to reload its members when the form
 * closes.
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
 * 引入: opens the Excel import of the dimension's members (with the data set worked on); the page reloads its members when the form closes.
 */
public class MemberFileImportAction extends BaseOperationAction {

    public MemberFileImportAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter showParameter = getDimFormParameter("eb_dimmemimport", "refreshMemberCloseBack");
        // The data set id is passed only when the page is working on a data set; otherwise the
        // import form gets no dataset parameter at all.
        if (getDimInfo().getDataset() != null) {
            showParameter.setCustomParam("dataset", getDimInfo().getDataset().getId());
        }
        // The caption reads the dimension's name, so the dimension info must hold a dimension.
        showParameter.setCaption(ResManager.loadResFormat("引入 - %1", "MemberFileImportAction_0", "epm-eb-formplugin",
                getDimInfo().getDimension().getName()));
        getView().showForm(showParameter);
    }
}
