/*
 * Starts a batch data import from the workbench main list by opening the bgm_importdata form as a
 * modal dialog. beforeExecute first checks the model's BG018 parameter and may refuse
 * organizations that are not leaves. doExecute then passes the current model, organization,
 * period, data type, version, org view and business model from CommandParam as custom parameters.
 * When the dialog closes, the parent plugin is called back under the importData action id.
 */
package kd.epm.eb.formplugin.workbench.event.main;

import java.util.Collections;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

public class ImportClickEvt extends AbstractReportClickEvt {
    public ImportClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        // BG018 is read as a boolean parameter of the model; when it is true, imports are limited
        // to leaf organizations.
        boolean noPageNumber = ParamQueryServiceHelper.getBoolean(param.getModelId(), ParamEnum.BG018);

        // BG018为true，导入模板不含页面维则不允许选择上级单位，只能选择本级单位
        if (noPageNumber) {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(param.getModelId());
            // Looks up the selected organization in the Entity dimension under the chosen org
            // view.
            Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), param.getOrgViewId(), param.getOrgId());

            // A member that is not found passes this check, and only a found non-leaf member
            // blocks the import. For example, a parent unit with children is rejected while a
            // detail unit proceeds.
            if (member != null && !member.isLeaf()) {
                getFormView().showTipNotification(ResManager.loadKDString("开启\"导出模板不含页面维\"按钮，仅允许导入明细组织。",
                        "ReportPreparationListPlugin_excel_14", "epm-eb-formplugin"));
                return false;
            }
        }
        return true;
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        this.importData(param);
        return Collections.emptyMap();
    }

    private void importData(CommandParam param) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_importdata");
        formShowParameter.setCustomParam("modelId", param.getModelId());
        formShowParameter.setCustomParam("importSource", "workbenchMain");
        formShowParameter.setCustomParam("currentEntityId", param.getOrgId());
        formShowParameter.setCustomParam("currentPeriodId", param.getPeriodId());
        formShowParameter.setCustomParam("currentDataTypeId", param.getDatatypeId());
        formShowParameter.setCustomParam("currentVersionId", param.getVersionId());
        formShowParameter.setCustomParam("currentEntityViewId", param.getOrgViewId());

        formShowParameter.setCustomParam("bizRange", param.getBizModelId());
        // The import type is Base64-serialized and fixed to batch import.
        formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(ReportImportTypeEnum.IMPORT_BATCH));

        // Modal display keeps the user in the dialog until it is closed.
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal); // 使用模态窗口打开，用户不能操作父页面
        formShowParameter.setStatus(OperationStatus.ADDNEW);

        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "ReportPreparationListPlugin_excel_03", "epm-eb-formplugin"));
        // The form config is loaded from the metadata cache under the same form id and attached to
        // the parameter.
        FormConfig formConfig = FormMetadataCache.getFormConfig("bgm_importdata");
        formShowParameter.setFormConfig(formConfig);
        // The importData action id lets the parent plugin recognize this dialog when it closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getParentPlugin(), "importData"));
        this.getFormView().showForm(formShowParameter);
    }
}
