/*
 * Handles the workbench report's export-data and export-template buttons by opening the
 * bgm_exportreportlist page as a modal dialog. beforeExecute stops the command when the parameter
 * carries no report entries. openExportDataPage reads the first entry, the model cache and the
 * report edit and process helpers, packs model, template, process, organisation, version, display,
 * data unit and page-dimension settings into custom parameters, and shows the form. When the
 * dialog closes, control returns to the parent plugin under the key exportReportData.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportProcessHelper;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.utils.ReportEditHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ExportClickEvt extends AbstractReportClickEvt {

    public ExportClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        // CollectionUtils.isEmpty is true for both null and empty lists, so either case tells the
        // user to reopen the report and the command does not run.
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(param.getRptEntryDtoList())) {
            getFormView().showTipNotification(ResManager.loadKDString("当前报表实例数据不存在，请关闭重新打开当前报表。",
                    "WorkbenchReportPlugin_2", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        openExportDataPage(param);
        // The page is opened as a side effect, and callers get an empty immutable map rather than
        // null.
        return Collections.emptyMap();
    }

    private ReportExportTypeEnum getReportExportTypeEnum() {
        ReportExportTypeEnum exportTypeEnum;
        String cmd = this.getCmd();
        // Only the btn_export_template command gives a template export. btn_export_data and any
        // other command fall back to data export, since both enum entries route to this class.
        if(ItemEvtEnum.EXPORT_TEMPLATE.getCmd().equals(cmd)){
            exportTypeEnum = ReportExportTypeEnum.EXPORT_TEMPLATE;
        }else{
            exportTypeEnum = ReportExportTypeEnum.EXPORT_DATA;
        }
        return exportTypeEnum;
    };

    private void openExportDataPage(CommandParam param) {
        ReportExportTypeEnum exportTypeEnum = this.getReportExportTypeEnum();
        // Only the first entry is used. This relies on beforeExecute having already rejected an
        // empty list.
        ReportEntryDto reportEntryDto = param.getRptEntryDtoList().get(0);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(param.getModelId());
        //导出数据设置 隐藏（不隐藏）报表空行（空列）
        ReportEditHelper reportEditHelper = getReportEditHelper();
        //当前选中页的维度信息
        WorkbenchReportProcessHelper reportProcessHelper = this.getReportProcessHelper();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("modelId", param.getModelId());
        formShowParameter.setCustomParam("templateId", reportEntryDto.getTemplateId());
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        formShowParameter.setCustomParam("entityId", param.getOrgId());
        formShowParameter.setCustomParam("orgViewId", param.getOrgViewId());
        formShowParameter.setCustomParam("processType", reportEntryDto.getProcessType().getNumber());
        // Task-type processes send the task process id, and every other process type sends the
        // assign scheme id, both under the same processId key.
        if (reportEntryDto.getProcessType() == ProcessTypeEnum.TASK) {
            formShowParameter.setCustomParam("processId", reportEntryDto.getTaskProcessId());
        } else {
            formShowParameter.setCustomParam("processId", reportEntryDto.getAssignSchemeId());
        }
        formShowParameter.setCustomParam("reportProcessId", reportEntryDto.getReportProcessId());
        // The entity member is looked up within the selected org view, while the version lookup
        // passes no view. A name is sent only when its member is found, so the page may receive
        // neither name.
        Member entityMem = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), param.getOrgViewId(), param.getOrgId());
        if (null != entityMem) {
            formShowParameter.setCustomParam("entityName", entityMem.getName());
        }
        Member versionMem = modelCache.getMember(SysDimensionEnum.Version.getNumber(), null, param.getVersionId());
        if (null != versionMem) {
            formShowParameter.setCustomParam("versionName", versionMem.getName());
        }
        // The page takes show flags, so the helper's hide settings are inverted: with empty rows
        // hidden, isShowEmptyRow is false.
        formShowParameter.setCustomParam("isShowEmptyRow", !reportEditHelper.isHideEmptyRow());
        formShowParameter.setCustomParam("isShowEmptyCol", !reportEditHelper.isHideEmptyCol());
        MemberDisplayTypeEnum showDimType = reportEditHelper.getMemberDisplayType();
        formShowParameter.setCustomParam("showDimType", showDimType.index);
        ITemplateModel templateModel = reportEditHelper.getTemplateModel();
        // Without a template model the method returns before showForm. No export page opens, no
        // message is shown, and the parameters set so far are dropped.
        if (templateModel == null) {
            return;
        }
        String currentDataUnitKey = reportEditHelper.getSettingDataUnit();
        // A non-blank setting key supplies its last character as the unit, so a key ending in 3
        // gives "3". The blank check also keeps substring from getting index -1 on an empty key.
        // Otherwise the helper's own data unit is used.
        if (StringUtils.isNotBlank(currentDataUnitKey)) {
            String dataUnit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
            formShowParameter.setCustomParam("dataUnit", dataUnit);
        } else {
            formShowParameter.setCustomParam("dataUnit", reportEditHelper.getDataUnit());
        }
        Map<String, Long> dimMemIdMap = new HashMap<>(16);
        Map<String, String> dimMemNumMap = new HashMap<>(16);
        // The maps start empty and are handed to the helper for the currently selected page. Only
        // the number map is passed on to the page, as JSON.
        reportProcessHelper.getCurrentPageDimMember(templateModel, dimMemIdMap, dimMemNumMap);
        formShowParameter.setCustomParam("defaultDimMemberMap", SerializationUtils.toJsonString(dimMemNumMap));
        formShowParameter.setCustomParam("sysCurVarMemberMap", JSON.toJSONString(this.getReportProcessPlugin().getSysCurVarMemberCache()));
        formShowParameter.setFormId("bgm_exportreportlist");
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getParentPlugin(), "exportReportData"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Filter info is added only when a process plugin exists and its filter collection is
        // non-empty, and it is sent byte-serialised.
        if (null != this.getReportProcessPlugin() && CollectionUtils.isNotEmpty(this.getReportProcessPlugin().getFilterWithFilterAndCentralized())) {
            formShowParameter.setCustomParam("filterInfo", ObjectSerialUtil.toByteSerialized(this.getReportProcessPlugin().getFilterWithFilterAndCentralized()));
        }
        // Data exports keep this export-data caption. Template exports are reassigned just below
        // with the template-export caption, which is the one shown because it is set last.
        formShowParameter.setCaption(exportTypeEnum == ReportExportTypeEnum.EXPORT_DATA ? ResManager.loadKDString("导出数据", "ReportPreparationListPlugin_excel_04", "epm-eb-formplugin") : ResManager.loadKDString("导出模板", "ReportPreparationListPlugin_excel_05", "epm-eb-formplugin"));
        if(ReportExportTypeEnum.EXPORT_TEMPLATE == exportTypeEnum) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "ReportPreparationListPlugin_excel_06", "epm-eb-formplugin"));
        }
        formShowParameter.setShowTitle(true);
        this.getFormView().showForm(formShowParameter);
    }
}
