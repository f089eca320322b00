/*
 * Handles the workbench toolbar's report export commands by opening the bgm_reportexport page in a
 * new main tab. beforeExecute stops the command with a tip when no report rows are selected.
 * doExecute then picks template or data export from the command key. It passes the model, period,
 * data type, version and org view from CommandParam to the page, along with the cached list of all
 * report process ids and the selected ids. The opened page reports its close back to the parent
 * plugin.
 */
package kd.epm.eb.formplugin.workbench.event.main;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.workbench.WorkbenchCacheHelper;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

public class ExportClickEvt extends AbstractReportClickEvt {
    public ExportClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        // When nothing is selected, a tip is shown and false is returned, which keeps doExecute
        // from running.
        if(CollectionUtils.isEmpty(param.getRptEntryDtoList())) {
            this.getFormView().showTipNotification(ResManager.loadKDString("请选择要导出的报表。", "ReportPreparationListPlugin_excel_11", "epm-eb-formplugin"));

            return false;
        }
        return true;
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        this.openExportDataPage(param);
        // The export page is only opened here and no values are produced, so an empty map is
        // returned.
        return Collections.emptyMap();
    }

    private ReportExportTypeEnum getReportExportTypeEnum() {
        ReportExportTypeEnum exportTypeEnum = null;
        String cmd = this.getCmd();
        // 模板导出
        if(ItemEvtEnum.LIST_EXPORT_TEMPLATE.getCmd().equals(cmd)) {
            exportTypeEnum = ReportExportTypeEnum.EXPORT_TEMPLATE;
        }else{ // 数据导出
            exportTypeEnum = ReportExportTypeEnum.EXPORT_DATA;
        }
        return exportTypeEnum;
    }

    private void openExportDataPage(CommandParam param) {
        ReportExportTypeEnum exportTypeEnum = this.getReportExportTypeEnum();
        // 获取选中的报表id
        List<Long> selectedReportProcessIdSet = Collections.emptyList();
        if(CollectionUtils.isNotEmpty(param.getRptEntryDtoList())) {
            selectedReportProcessIdSet = param.getRptEntryDtoList().stream().map(ReportEntryDto::getReportProcessId).collect(Collectors.toList());
        }
        // The full id list is read from the workbench page cache, so it reflects whatever the list
        // last stored there.
        List<Long> allProcessIdList = WorkbenchCacheHelper.getReportIdListCache(this.getFormView().getPageCache());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_reportexport");
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportDataPlugin");
        XKMerge.setMainNewTabPage(this.getFormView(), formShowParameter, this.getFormView().getFormShowParameter().getAppId());
        formShowParameter.setCustomParam("addItems", "true");
        // 所有的报表id
        formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(allProcessIdList));
        formShowParameter.setCustomParam("sourceType", "eb_rptscheme");
        formShowParameter.setCustomParam("model", param.getModelId());
        formShowParameter.setCustomParam("period", param.getPeriodId());
        formShowParameter.setCustomParam("dataType", param.getDatatypeId());
        formShowParameter.setCustomParam("version", param.getVersionId());
        formShowParameter.setCustomParam("orgViewId", param.getOrgViewId());
        // The process type goes through Base64 serialization, while exportType below is stored as
        // the enum object itself, so the export page must read each parameter in its own way.
        formShowParameter.setCustomParam("processtype", SerializationUtils.serializeToBase64(ProcessTypeEnum.REPORT));
        // 选中的报表id
        formShowParameter.setCustomParam("reportProcessIdSet", SerializationUtils.toJsonString(selectedReportProcessIdSet));
        formShowParameter.setCustomParam("exportType", exportTypeEnum);
        // Only template export gets its own caption; data export keeps the form's default caption.
        if(exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            formShowParameter.setCaption(ResManager.loadKDString("模板导出", "ReportPreparationListPlugin_excel_07", "epm-eb-formplugin"));
        }
        // The close callback is registered with the parent plugin under an empty action id.
        formShowParameter.setCloseCallBack(new CloseCallBack(this.getParentPlugin(), ""));
        this.getFormView().showForm(formShowParameter);
    }
}
