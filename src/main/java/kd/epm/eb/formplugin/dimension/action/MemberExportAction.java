/*
 * Exports the members of one dimension to a file in two stages. doAction starts a real-time job
 * that cannot be stopped or sent to the background, and names DimMemberExportTask as the task
 * class. It hands the page id, the plugin class name and the DimManagerInfo to that job as Base64
 * strings, and completion returns to the plugin under the callback key memberExport. taskDoAction
 * does the export itself: it chooses the view and dataset ids, gets an export plugin from
 * DimensionFactory keyed by the dimension's member model, downloads the resulting file and writes
 * an operation log.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.cube.dimension.DimensionFactory;
import kd.epm.eb.cube.dimension.ImportAndExport.Export.DimMemberExportBasePlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Exports dimension members to a file.
 */
public class MemberExportAction extends BaseOperationAction {

    public MemberExportAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
                              @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }


    @Override
    public void doAction() {
        super.doAction();
        // Run the export as a real-time job
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        // The job dialog can be closed but cannot be stopped or moved to the background.
        realTimeJobBuilder.setCanStop(false)
                .setShowClose(true)
                .setCanBackground(false)
                .setJobTitle(ResManager.loadKDString("\u7ef4\u5ea6\u6210\u5458\u5bfc\u51fa", "DimMemImportBasePlugin_61", "epm-eb-formplugin", new Object[0]))
                .setTaskClassName("kd.epm.eb.formplugin.dimension.action.asynctask.DimMemberExportTask")
                .addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(new ViewPluginTaskParam(getView().getPageId(), getPlugin().getClass().getName())))
                .addCustomParams("dimInfo", SerializationUtils.serializeToBase64(getDimInfo()))
                .showForm(getView(), new CloseCallBack(getPlugin(), "memberExport"));
    }

    public void taskDoAction() {
        DimensionInfo dimension = getDimInfo().getDimension();
        // Without a selected dimension, the do-action flag is cleared, a tip asks for a dimension
        // and nothing is exported.
        if (dimension == null) {
            setDoAction(false);
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u7ef4\u5ea6", "DimensionManagerList_22", "epm-eb-formplugin", new Object[0]));
            return;
        }
        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        String dimensionNumber = getDimInfo().getDimension().getNumber();
        String memberKey = getDimInfo().getDimension().getMembermodel();
        // A view id of 0 means no view, and a real view id is looked up only when the model is not
        // an EB model and the dimension is not in View.NoViewDimNums.
        Long viewId = 0L;
        if (!getModelCache(modelId).getModelobj().isModelByEB()
                && !View.NoViewDimNums.contains(dimensionNumber)) {
            viewId = getViewId(getDimInfo());
        }
        // datasetId stays 0 unless the dimension is Account and the model has a default
        // eb_dataset.
        Long datasetId = 0L;
        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            // Account members are exported against the model's default dataset
            DynamicObject defDataset = NewEbAppUtil.getDefaultObj("eb_dataset", modelId);
            if (defDataset != null){
                datasetId = defDataset.getLong("id");
            }
        }

        try {
            // The trailing argument is passed as 0L.
            DimMemberExportBasePlugin exportBase = DimensionFactory.getDimMemExportPlugin(memberKey, modelId, dimensionId, viewId, dimensionNumber, datasetId,0L);
            String url = exportBase.exportData();
            // An empty url skips the download, but the success log below is still written.
            if (StringUtils.isNotEmpty(url)) {
                POIUtils.downloadFile(getView(), url);
            }

            MultiLangEnumBridge opName = new MultiLangEnumBridge("\u7ef4\u5ea6\u6210\u5458\u6587\u4ef6\u5bfc\u51fa", "DimensionManagerList_80", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u7ef4\u5ea6\u6210\u5458\u6587\u4ef6\u5bfc\u51fa\u6210\u529f\u3002", "DimensionManagerList_81", "epm-eb-formplugin");
            // The log entry is written only when the export and download threw no exception.
            writeLog(null, "export", opName, opDesc, null);
        }catch (KDBizException ex){
            throw ex;
        }catch (Exception ex){
            CommonServiceHelper.dealException(getView(), "memberExportAction-error", ex);
        }

    }


    /**
     * Returns the selected view id, or the dimension's base view id if none is selected.
     */
    protected Long getViewId(DimManagerInfo dimInfo) {
        // A missing view gives 0, and IDUtils.isNull then sends the lookup to the dimension's base
        // view for the same model.
        Long viewId = dimInfo.getView() != null ? dimInfo.getView().getId() : 0;
        if (IDUtils.isNull(viewId)) {
            return DimensionViewServiceHelper.getInstance().queryBaseViewId(dimInfo.getModel().getId(), dimInfo.getDimension().getId());
        }
        return viewId;
    }
}
