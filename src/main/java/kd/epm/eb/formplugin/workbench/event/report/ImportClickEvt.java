/*
 * Handles the workbench report's import-data button by opening the bgm_importdata page modally, in
 * add-new mode, for a single-report import. beforeExecute rejects a command with no report
 * entries. importData then passes the first entry's process details, the current model,
 * organisation, period, data type, version and business model, the template number, the data unit
 * and the current page dimensions as custom parameters. When the page closes, control returns to
 * the parent plugin under the importData key.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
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
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportProcessHelper;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.utils.ReportEditHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ImportClickEvt extends AbstractReportClickEvt {

    public ImportClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        // This is the same guard as the export command: a null or empty entry list means there is
        // no report instance, so the user is told to reopen it.
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(param.getRptEntryDtoList())) {
            getFormView().showTipNotification(ResManager.loadKDString("当前报表实例数据不存在，请关闭重新打开当前报表。",
                    "WorkbenchReportPlugin_2", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        importData(param);
        return Collections.emptyMap();
    }

    private void importData(CommandParam param) {
        // This assumes beforeExecute has already rejected an empty list.
        ReportEntryDto reportEntryDto = param.getRptEntryDtoList().get(0);
        ReportEditHelper reportEditHelper = this.getReportEditHelper();
        //当前选中页的维度信息
        WorkbenchReportProcessHelper reportProcessHelper = this.getReportProcessHelper();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_importdata");
        formShowParameter.setCustomParam("modelId", param.getModelId());
        formShowParameter.setCustomParam("importSource", "workbenchReport");
        formShowParameter.setCustomParam("currentEntityId", param.getOrgId());
        formShowParameter.setCustomParam("currentPeriodId", param.getPeriodId());
        formShowParameter.setCustomParam("currentDataTypeId", param.getDatatypeId());
        formShowParameter.setCustomParam("currentVersionId", param.getVersionId());
        formShowParameter.setCustomParam("currentEntityViewId", param.getOrgViewId());
        formShowParameter.setCustomParam("bizRange", param.getBizModelId());
        // The import type is fixed to a single-report import and sent Base64-serialised, not as a
        // plain value.
        formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(ReportImportTypeEnum.IMPORT_SINGLE));
        //设置最大上传文件数
        formShowParameter.setCustomParam("maxfile", Integer.valueOf(1));
        ITemplateModel templateModel = reportEditHelper.getTemplateModel();
        // A missing template model returns before showForm. No import page opens and the user sees
        // no message.
        if (templateModel == null) {
            return;
        }
        //添加参数processType processId
        formShowParameter.setCustomParam("processtype", reportEntryDto.getProcessType().getNumber());
        // Task processes send the task process id under taskprocessId, and others send the assign
        // scheme id. Here processId carries the report process id, unlike the export page, where
        // processId holds the task or scheme id.
        if (reportEntryDto.getProcessType() == ProcessTypeEnum.TASK) {
            formShowParameter.setCustomParam("taskprocessId", reportEntryDto.getTaskProcessId());
        } else {
            formShowParameter.setCustomParam("taskprocessId", reportEntryDto.getAssignSchemeId());
        }
        formShowParameter.setCustomParam("processId", reportEntryDto.getReportProcessId());
        formShowParameter.setCustomParam("currentTemplateNumber", templateModel.getTemplateBaseInfo().getNumber());
        String currentDataUnitKey = reportEditHelper.getSettingDataUnit();
        // As in export, a non-blank setting key gives its last character as the unit, and a blank
        // key falls back to the helper's data unit.
        if (StringUtils.isNotBlank(currentDataUnitKey)) {
            String dataUnit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
            formShowParameter.setCustomParam("currentDataUnit", dataUnit);
        } else {
            formShowParameter.setCustomParam("currentDataUnit", reportEditHelper.getDataUnit());
        }
        Map<String, Long> dimMemIdMap = new HashMap<>(16);
        Map<String, String> dimMemNumMap = new HashMap<>(16);
        // The helper works on empty maps for the selected page. The number map goes out
        // Base64-serialised, whereas the export page sends JSON, so the two pages read different
        // formats.
        reportProcessHelper.getCurrentPageDimMember(templateModel, dimMemIdMap, dimMemNumMap);
        formShowParameter.setCustomParam("defaultPageDimMap", SerializationUtils.serializeToBase64(dimMemNumMap));
        formShowParameter.setCustomParam("sysCurVarMemberMap", JSON.toJSONString(getReportProcessPlugin().getSysCurVarMemberCache()));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "ReportPreparationListPlugin_excel_03", "epm-eb-formplugin"));
        // The form config for bgm_importdata is fetched from the metadata cache and attached
        // explicitly to the show parameter.
        FormConfig formConfig = FormMetadataCache.getFormConfig("bgm_importdata");
        formShowParameter.setFormConfig(formConfig);
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getParentPlugin(), "importData"));
        getFormView().showForm(formShowParameter);
    }
}
