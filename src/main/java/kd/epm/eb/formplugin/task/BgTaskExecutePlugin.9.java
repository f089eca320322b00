package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSON;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * List plugin for the budget task execute page. Per-report state is kept in the page cache, mostly
 * under keys suffixed with the report process id, so each report's cached values stay apart.
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant, HyperLinkClickListener,  IBgTaskExecutePlugin, IRptMutexSupport,
        EntryGridBindDataListener,  FilterContainerInitListener,MainPage,
        ICustomStatusTabAp, ApproveBillEditSupport,IBaseEntryGridListPage,TreeNodeQueryListener, ITreeSearchVirtual {


    /**
     * Null until a report plugin is attached; openShowSettingPage treats null the same as any
     * plugin that is not a DynamicReportProcess.
     */
    protected AbstractReportPlugin abstractReportPlugin=null;

    /**
     * 打开RPA方案列表
     */
    private void openRpaSchemePage() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_rpa_scheme_inh");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    private void openShowSettingPage() {
        // Only a DynamicReportProcess selects the dynamic template type; everything else,
        // including null, selects EBFIX.
        String reportType = this.abstractReportPlugin instanceof DynamicReportProcess ? BgTemplateTypeEnum.DYNAMIC.getNumber() : BgTemplateTypeEnum.EBFIX.getNumber();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bgm_report_showsetting");
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("reportType", reportType);
        showParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        DynamicObject templateDyObj = getTemplateDynamicObj();
        // "0" is passed as the default unit when the template row cannot be loaded.
        showParameter.setCustomParam("defaultUnit", null == templateDyObj ? "0" : templateDyObj.getString("dataunit"));
        showParameter.setCustomParam("dimShowType", getReportProcessPlugin().getMemberDisplayType());

        // The key "btn_showsetting" identifies this dialog when its close callback returns.
        showParameter.setCloseCallBack(new CloseCallBack(this, "btn_showsetting"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * The tab is closed only when a tab manager and a selected tab exist. The sort, relation and
     * adjustment caches are cleared in every case.
     */
    private void rptCloseConfirm() {
        TabManager tabManager = getTaskTabManager();
        if (tabManager != null && tabManager.getSelectedTabInfo() != null) {
            // Removed before closeTab is fired, so the key is built from the "current_report_id"
            // value held at that point.
            getPageCache().remove(getPageCache().get("current_report_id") + "filterMemberCache");
            customEvent(new CustomEventArgs(this, "reporttab", "closeTab", tabManager.getSelectedTabInfo().getTabKey()));
        }
        getView().getPageCache().remove(getSortInfoKey());
        removeRelationCache();
        clearAjdustCache();
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Relation caches are cleared on close so a later page load does not reuse them.
        super.beforeClosed(e);
        removeRelationCache();
    }


    /**
     * Both branches call clickRefresh. Approve bills also show the save button again for cached
     * audit processes and reapply the cached adjustment-record cell styles.
     */
    private void doRefresh() {
        removeRelationCache();
        if (isApproveBill()) {
            clickRefresh();
            List<String> cacheAuditList = getCacheAuditList();
            if (cacheAuditList != null && cacheAuditList.contains(getProcessIdStr())) {
                this.getView().setVisible(true, new String[]{"save"});
                if (!isApproveBill()) {
                    this.getView().setVisible(true, new String[]{"btn_import_data", "btn_export_template"});
                }
            }
            // Applied after clickRefresh, so the restored adjustment-record styles are set on the
            // refreshed sheet.
            if (this.getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()) != null) {
                List<AreasStyle> lastAreaStyles = SerializationUtils.deSerializeFromBase64(this.getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()));
                if (lastAreaStyles != null && !lastAreaStyles.isEmpty()) {
                    getReportProcessPlugin().getspreadContainer().setCellStyle(lastAreaStyles);
                }
            }
        } else {
            clickRefresh();
        }
        // When "currentFloatId" holds a value, the container designer is opened again for the
        // current report process.
        String json = getPageCache().get("currentFloatId");
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(json)){
            showInContainerDesigner(ShowType.InContainer, Collections.singletonList(getCurrentReportProcessId()));
        }
    }

    /**
     * The relation and remark column caches are keyed by report process id, so only the current
     * report's entries go. "approveAdjust" has no suffix and is cleared whole.
     */
    private void removeRelationCache() {
        Long processId = getCurrentReportProcessId();
        ReportHelper.removeDimRelationCache(getView().getPageCache(), processId);
        ReportHelper.removeDimMemRelationCache(getView().getPageCache(), processId);
        getView().getPageCache().remove("approveAdjust");
        getView().getPageCache().remove("remarkColRel" + processId);
    }
    private void clearAjdustCache() {
        Long processId =getCurrentReportProcessId();
        // The adjustment record cache key is the page id, "#" and the report process id; for
        // example, page "p1" and process 42 give "p1#42".
        AdjustRecordCacheHelper.clearCache(getView().getPageId()  + "#" + processId);
        if (getView().getPageCache().get("remarkAdjrecord" + processId) != null) {
            getView().getPageCache().remove("remarkAdjrecord" + processId);
        }
        try {
            // Any exception from sending the close command is dropped, so the "adjPageModel_"
            // entry below is still removed.
            CommandParam commandParam = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "closeadjustpanel", new Object[0]);
            sendMsg(getView(), commandParam);
        }catch (Exception e){
        }
        if (getView().getPageCache().get("adjPageModel_" + processId) != null) {
            getView().getPageCache().remove("adjPageModel_" + processId);
        }
    }

    /**
     * Drops the "remarkColpr" column when a report plugin exists. The examine result, sign color
     * and run-on-open entries for the current report are cleared either way.
     */
    private void removeExamineRemarkColCache() {
        Long processId = getCurrentReportProcessId();
        AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
        if (reportProcessPlugin != null) {
            reportProcessPlugin.removeRemarkCol("remarkColpr", true);
        }
        getView().getPageCache().remove("examineCheckResult" + processId);
        getView().getPageCache().remove("examineSignColor" + processId);
        removeRunExamineWhenOpenSign();
    }


    private void removeRunExamineWhenOpenSign() {
        Long processId = getCurrentReportProcessId();
        getView().getPageCache().remove("RUNEXAMINEWHENOPEN_SIGN" + processId);
    }

    /**
     * Returns false when the report was opened from a hyperlink, or when the approve bill status
     * is submit or audit. A resolved report process id of 0 returns true without reading any bill
     * status.
     */
    private Boolean checkReportProcessStatus() {
        Long reportProcessId = getCurrentReportProcessId();
        if (isFromHyperLink(reportProcessId)) {
            return false;
        }
        Long approveBillId = getApproveBillId();
        if (getReportProcessPlugin() != null) {
            IEbSpreadManager spreadManager = getReportProcessPlugin().getSpreadManager();
            RptProcessQInfo processQInfo = new RptProcessQInfo(getTemplateId(), getPeriodId(), getVersionId(), getDataTypeId(), getCurrentOrgViewId());
            // With a report plugin present, the id is re-resolved from the spread manager and the
            // template, period, version, data type and org view of the current task.
            reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, approveBillId, spreadManager, processQInfo);
        }
        if (reportProcessId.longValue() != 0L) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcessId.longValue(), approveBillId.longValue());
            return !ApproveBillStatus.SUBMIT.getNumber().equals(approveBillStatus) && !ApproveBillStatus.AUDIT.getNumber().equals(approveBillStatus);
        }
        return true;
    }
    /**
     * A central bill returns to the central list only when opened from that list and not in
     * open-all mode. Any other central bill closes the page.
     */
    private void clickBack() {

        // 1.集中平台的回退：从集中列表进入时返回集中列表，否则关闭页面
        if (isCentralBill()) {
            //是否是集中批量审批、单据穿透跳转
            if (CentralOptimization.getInstance().isFromCentralList(getView())&&
                    !CentralOptimization.getInstance().isCentralOpenAll(getView())) {
                getRptPluginCommonLogic().invokeParentOperation(CentralOptimization.SHOW_CENTRAL_LIST, false);
            } else {
                getView().close();
            }
            return;
        }

        // 2.否则是执行页面的回退
        String currentNodeId = getCacheCurrentNodeID();
        TreeNode treeNode = getCacheLeftRoot();
        if (StringUtils.isNotEmpty(currentNodeId) && treeNode != null) {
            TreeNode currentTreeNode = getTreeNode(treeNode, currentNodeId);
            switchShowLeftPanel(true);

            if (currentTreeNode != null) {
                // Set before the node click is fired, so the flag is already in the cache when
                // that click is handled.
                getPageCache().put("needCheckSelect", "false");
                fireClickTreeNodeAndFocus(currentTreeNode.getParentid());

            } else if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                fireClickTreeNodeAndFocus(treeNode.getChildren().get(0).getId());

            } else {
                getView().setVisible(true, new String[]{"lefttreepanel"});
                getView().setVisible(false, new String[]{"flexpanelap14"});
            }
        }
        // Runs for every back action on the execute page, even when no node id or tree is cached.
        setParentPageItemVisible(true);
    }

    /**
     * The org view comes from the "eb_taskdispatchsave" row for this task and org, or else from
     * "eb_taskdecompose_entity". When neither exists, the report status and the tab status are
     * both left unchanged.
     */
    private void updateReportStatus() {
        if(this.isRptReadonly()) return;

        String task = getPageCache().get("current_task");
        Long taskId = IDUtils.toLong(task);
        Long orgId = IDUtils.toLong(getPageCache().get("current_org"));

        Long reportProcessId = getReportProcessId();
        QFilter qfilter = new QFilter("taskid", "=", taskId).and(new QFilter("distorg", "=", orgId));
        DynamicObject taskOrgSaveDy = BusinessDataServiceHelper.loadSingle("eb_taskdispatchsave", "id,distorg,orgview", qfilter.toArray());
        if(taskOrgSaveDy!=null){
            Long orgViewId = IDUtils.toLong(taskOrgSaveDy.getLong("orgview.id"));
            ApproveBillUtil.updateReportStatus(getModelId(), reportProcessId, orgViewId);
            updateReportTabStatus();
        }
        else{
            QFilter qf = new QFilter("task", "=", taskId).and(new QFilter("org", "=", orgId));
            DynamicObject object= BusinessDataServiceHelper.loadSingle("eb_taskdecompose_entity", "orgview", qf.toArray());
            if(object!=null){
                ApproveBillUtil.updateReportStatus(getModelId(), reportProcessId, object.getLong("orgview.id"));
                updateReportTabStatus();
            }
        }
    }
    private String getCurrentDataUnitKey() {
        return getPageCache().get("cacheDataUnit" + getCurrentReportProcessId());
    }

    /**
     * Returns "" rather than null when there is no current report process or its row cannot be
     * loaded.
     */
    private String getExportDataEntityName() {
        Long currentReportProcessId = getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("entity.name");
    }

    /**
     * Returns "" rather than null when there is no current report process or its row cannot be
     * loaded.
     */
    private String getExportDataVersionName() {
        Long currentReportProcessId = getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("version.name");
    }

    private Long getTemplateId() {
        return IDUtils.toLong(getPageCache().get("current_rpt"));
    }

    private DynamicObject getTemplateDynamicObj() {
        return BusinessDataServiceHelper.loadSingle(getTemplateId(), "eb_templateentity");
    }

    protected ITemplateModel getTemplateModel() {
        DynamicObject templateDynamicObj = getTemplateDynamicObj();
        if (templateDynamicObj == null) {
            return null;
        }
        return TemplateHelper.parseTemplateModel(templateDynamicObj);
    }

    private Long getCurrentOrgId() {
        return IDUtils.toLong(getPageCache().get("current_org"));
    }

    public Long getProcessId() {
        return IDUtils.toLong(getProcessIdStr());
    }

    private String getProcessIdStr() {
        return getPageCache().get("current_processid");
    }


    /**
     * Alias kept so callers read the same id as getReportProcessId.
     */
    private Long getCurrentReportProcessId() {
        return getReportProcessId();
    }

    private Long getOrgViewId() {
        return IDUtils.toLong(getPageCache().get("current_entity_view_id"));
    }
    /**
     * Period, data type and version all come from the same task map; a dimension missing from it
     * gives null.
     */
    private Long getPeriodId() {
        Map<String, Long> dvbMap = getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
    }
    private Long getDataTypeId() {
        Map<String, Long> dvbMap = getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.DataType.getNumber());
    }
    private Long getVersionId() {
        Map<String, Long> dvbMap = getDVBByCurrentTaskp();
        return dvbMap.get(SysDimensionEnum.Version.getNumber());
    }

    private void importBatchData(ReportImportTypeEnum importTypeEnum) {
        // Only batch-style imports need an org node selected in the left tree.
        if (importTypeEnum != ReportImportTypeEnum.IMPORT_SINGLE) {

            if (!checkCurrentLeftNodeIsOrg()) {
                getView().showTipNotification(ResManager.loadKDString("请选择组织。", "BgTaskExecutePlugin_excel_01", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }

        // Single import uses the cached "current_org"; other import types use the entity selected
        // in the left tree.
        long leftCurrentEntityId = importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE ?  IDUtils.toLong(getPageCache().get("current_org")) :getLeftCurrentEntityId();
        Boolean nopagenumber = ParamQueryServiceHelper.getBoolean(getModelId(), ParamEnum.BG018);
        // An entity that the model cache does not return passes this check; only a member that is
        // found and is not a leaf stops the import.
        if( importTypeEnum == ReportImportTypeEnum.IMPORT_BATCH && nopagenumber) {
            // 开启了“导出模板不含页面维”参数时，批量导入只允许明细组织
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
            Member member = orCreate.getMember(SysDimensionEnum.Entity.getNumber(), getCurrentOrgViewId() , leftCurrentEntityId);
            if (member != null && !member.isLeaf()) {
                getView().showTipNotification(ResManager.loadKDString("开启\"导出模板不含页面维\"按钮，仅允许导入明细组织。",
                        "ReportPreparationListPlugin_excel_14", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_importdata");
        formShowParameter.setCustomParam("modelId", getModelId());


        //如果是单组织导入
        if(importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE){
            // Single import accepts one file.
            formShowParameter.setCustomParam("maxfile", Integer.valueOf(1));
            formShowParameter.setCustomParam("taskprocessId", getProcessId());
            formShowParameter.setCustomParam("processId", getCurrentReportProcessId());
            DynamicObject templateDynamicObj = getTemplateDynamicObj();
            // The template row is checked before its model is parsed; either one missing ends the
            // import with a tip.
            if (templateDynamicObj == null) {
                getView().showTipNotification(ResManager.loadKDString("当前报表不存在。", "BgTaskExecutePlugin_excel_02", "epm-eb-formplugin", new Object[0]));
                return;
            }
            formShowParameter.setCustomParam("currentTemplateNumber", templateDynamicObj.getString("number"));
            ITemplateModel templateModel = getTemplateModel();
            if (templateModel == null) {
                getView().showTipNotification(ResManager.loadKDString("当前报表不存在。", "BgTaskExecutePlugin_excel_03", "epm-eb-formplugin", new Object[0]));
                return;
            }
            formShowParameter.setCustomParam("defaultPageDimMap", SerializationUtils.serializeToBase64(getCurrentDefaultPageDimMemberMap(templateModel)));

            // A data unit cached for this report takes precedence over the template's unit. When
            // neither is present, "currentDataUnit" is not set.
            String currentDataUnitKey = getCurrentDataUnitKey();
            if (org.apache.commons.lang3.StringUtils.isNotBlank(currentDataUnitKey)) {
                String changeunit = getNodeType(currentDataUnitKey);
                formShowParameter.setCustomParam("currentDataUnit", changeunit);
            } else {
                if (templateModel.getTemplateBaseInfo() != null) {
                    formShowParameter.setCustomParam("currentDataUnit", templateModel.getTemplateBaseInfo().getDataunit());
                }
            }
            formShowParameter.setCustomParam("sysCurVarMemberMap", JSON.toJSONString(getReportProcessPlugin().getSysCurVarMemberCache()));
        }
        else{
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(entryentity)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前列表无报表，不允许导入。", "BgTaskExecutePlugin_excel_04", "", new Object[0]));
                return;
            }
            // Batch import takes the task process id from the first list row only.
            long taskProcessId = entryentity.get(0).getLong("ls_taskprocessid");
            formShowParameter.setCustomParam("taskprocessId", taskProcessId);
        }
        formShowParameter.setCustomParam("currentEntityId", leftCurrentEntityId);
        formShowParameter.setCustomParam("currentEntityViewId", getCurrentOrgViewId());
        formShowParameter.setCustomParam("currentPeriodId", getPeriodId());
        formShowParameter.setCustomParam("currentDataTypeId", getDataTypeId());
        formShowParameter.setCustomParam("currentVersionId", getVersionId());

        formShowParameter.setCustomParam("userRole", getUserRole());
        formShowParameter.setCustomParam("current_taskp", getPageCache().get("current_taskp"));
        formShowParameter.setCustomParam("current_task", getPageCache().get("current_task"));
        formShowParameter.setCustomParam("filterCache", getPageCache().get("filterCache"));
        formShowParameter.setCustomParam("processtype", ProcessTypeEnum.TASK.getNumber());
        // The import type is passed to the dialog as a Base64-serialized enum.
        formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(importTypeEnum));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "BgTaskExecutePlugin_excel_05", "epm-eb-formplugin", new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("bgm_importdata");
        formShowParameter.setFormConfig(formConfig);
        // The key "importData" identifies this dialog when its close callback returns.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        getView().showForm(formShowParameter);
    }

    private void openExportDataPage(ReportExportTypeEnum exportTypeEnum) {
        // Delegates with true as the second argument.
        openExportDataPage(exportTypeEnum, true);
    }
}
