package kd.epm.eb.formplugin.reportscheme;

import com.alibaba.fastjson.JSON;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.report.submission.enums.ReportSubmitTypeEnum;
import kd.epm.eb.formplugin.report.submission.vo.ReportSubmitRangeViewParam;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.report.excel.helper.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener,
        TreeNodeClickListener, IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener,
        EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {

    protected AbstractReportPlugin abstractReportPlugin = null;

    //region showPage

    private void openRpaSchemePage() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("eb_rpa_scheme_inh");
        XKMerge.setMainNewTabPage(getView(), showParameter, getBizAppId());
        getView().showForm(showParameter);
    }

    private void openShowSettingPage() {
        // Any plugin other than DynamicReportProcess, including null, is treated as a fixed
        // template.
        String reportType = abstractReportPlugin instanceof DynamicReportProcess ?
                BgTemplateTypeEnum.DYNAMIC.getNumber() : BgTemplateTypeEnum.EBFIX.getNumber();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bgm_report_showsetting");
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("reportType", reportType);
        showParameter.setCustomParam("reportProcessId", getCurrentReportProcessId());
        DynamicObject templateDyObj = getTemplateDynamicObj();
        // "0" is sent as the default unit when no template is loaded.
        showParameter.setCustomParam("defaultUnit", templateDyObj == null ? "0" : templateDyObj.getString("dataunit"));
        showParameter.setCustomParam("dimShowType", getReportProcessPlugin().getMemberDisplayType());
        // The callback key "btn_showsetting" is what the close handler matches on when the dialog
        // returns.
        showParameter.setCloseCallBack(new CloseCallBack(this, "btn_showsetting"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }
    //endregion


    /**
     * 关闭维度明细子页面
     */
    private void closeDimDetailChildView() {
        String dimChildPageId = getPageCache().get("dimChildPageId");
        if (StringUtils.isNotEmpty(dimChildPageId)) {
            IFormView view = getView().getView(dimChildPageId);
            if (view != null) {
                // The child view is closed first, then its action is sent through this view so the
                // close reaches the client.
                view.close();
                getView().sendFormAction(view);
            }
        }
    }

    //region commit


    /**
     * 提交逻辑，组织方案分配上级节点
     */
    private void doMultiOrgCommit(Map<Long, Set<Long>> entityReportProcessMap) {
        ReportSubmitRangeViewParam reportSubmitRangeViewParam = new ReportSubmitRangeViewParam(ReportSubmitTypeEnum.batch_report_commit,
                getModelId(), getSchemeBizRange(), getSchemeOrgViewId(), getPeriodId(), getVersionId(), getDataTypeId());
        reportSubmitRangeViewParam.setSchemeId(getSchemeId());
        reportSubmitRangeViewParam.setSchemeAssignId(this.getCurrentSchemeAssignId());
        reportSubmitRangeViewParam.setSelectEntityReportProcessMap(entityReportProcessMap);
        ReportSubmitRangeController.getInstance().openSubmitRangeView(this, getView(), reportSubmitRangeViewParam);
    }

    /**
     * 提交逻辑，组织方案分配列表或者组织分配 明细节点
     */
    private void doSingleOrgListCommit(String itemKey) {
        // When the row-type check returns true, the list is only refreshed and nothing is
        // committed.
        if (ApproveOptimization.getInstance().checkSelectRowType(this.getView(), true)) {
            clickRefresh();
        } else {
            // The cached org selection is removed before the commit runs, so a selection cached
            // earlier is not carried into this batch.
            getPageCache().remove("select_org");
            getPageCache().put("submitType", "batchCommit");
            // This flag must be on the show parameter before execute, because the commit plugin
            // runs against this view.
            getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
            getCommitPlugin(itemKey).execute(this);
        }
    }
    //endregion

    private String getAppId() {
        return getRptPluginCommonLogic().getAppId();
    }

    /**
     * 悬浮铺满
     */
    @Override
    public void showInContainerDesigner(ShowType showType, List<Long> reportIds) {
        // Pages opened from Excel never show the cross-check panel.
        if ("excel".equals(this.getView().getPageCache().get("sourceFrom"))) {
            return;
        }
        if (this.getReportProcessPlugin() == null) {
            return;
        }
        // The floating process id is cached before the check results are queried, even when none
        // are found.
        getPageCache().put("currentFloatId", this.getReportProcessPlugin().getProcessId().toString());
        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessListV1(reportIds);
        if (examineCheckReportV1List != null && !examineCheckReportV1List.isEmpty()) {

            // 校验结果
            QFilter filter = new QFilter("reportprocess", "in", reportIds);
            // If the cross-check panel is already visible, the open page is told to reload with
            // the new filter instead of opening a second form.
            if (Boolean.parseBoolean(getPageCache().get("isExamineVisible"))) {
                //校验中打开勾稽校验
                this.changeSplRuleStatus(false);
                CommandParam commandParam = new CommandParam(this.getView().getFormShowParameter().getFormId(), "eb_examine_cross", "loadOtherTemplate",
                        new Object[]{SerializationUtils.toJsonString(Collections.singletonList(filter))});
                this.sendMsg(this.getView(), commandParam);
                return;
            }

            if (this.getReportProcessPlugin() == null) {
                return;
            }
            // 构建参数并打开勾稽校验悬浮窗
            getPageCache().put(this.getReportProcessPlugin().getProcessType() + this.getReportProcessPlugin().getProcessId(), SerializationUtils.toJsonString(reportIds));
            this.changeSplRuleStatus(false);

            FormShowParameter showParameter = new FormShowParameter();
            this.setCache("pagePool", SerializationUtils.toJsonString(new HashMap<>()));
            String pageId = getPageIdAndCache(getPageCache(), "eb_examine_cross");
            // The target is the same "showbizrulepanel" container that changeSplRuleStatus shows
            // and hides.
            showParameter.getOpenStyle().setTargetKey("showbizrulepanel");
            showParameter.setPageId(pageId);
            showParameter.setCustomParam("model", getModelId());
            showParameter.setCustomParam("filter", SerializationUtils.toJsonString(Collections.singletonList(filter)));
            showParameter.setCustomParam("pagination", "false");
            showParameter.setCustomParam("single", "true");
            showParameter.setCustomParam("height", "270");
            showParameter.setFormId("eb_examine_cross");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.setCloseCallBack(new CloseCallBack(this, "examineFloatClose"));
            showParameter.setShowClose(true);
            showParameter.setCaption(ResManager.loadKDString("勾稽检查结果", "EbExamineEditPlugin_61", "epm-eb-formplugin"));
            this.getView().showForm(showParameter);
        } else {
            // When there are no check results for the reports, the rule panel is hidden.
            this.changeSplRuleStatus(true);
        }


    }

    public void changeSplRuleStatus(boolean hidden) {
        // The cache holds the inverse of "hidden". showInContainerDesigner reads it to decide
        // whether the cross-check panel is already open.
        getPageCache().put("isExamineVisible", String.valueOf(!hidden));
        SplitContainer splRptRule = this.getControl("split_rpt_rule");
        if (splRptRule != null) {
            splRptRule.hidePanel(SplitDirection.down, hidden);
            splRptRule.setCollapse("split_rule", hidden);
            this.getView().setVisible(!hidden, "showbizrulepanel");
        } else {
            String formId = getView().getFormShowParameter().getFormId();
            if ("eb_reportquery_new".equals(formId)) {
                // Without the split container, only the eb_reportquery_new form toggles the panel.
                // Other forms just record the state in the cache.
                this.getView().setVisible(!hidden, "showbizrulepanel");
            }
        }
    }

    private void beforeShowDesigner(String pageId, boolean isFloatForm) {
        IFormView view = this.getView().getView(this.getCache("floatDesignerPageId"));
        if (view != null) {
            // The flag exists only while the previous floating designer is closed and its close
            // action is sent, and it is removed right after. Anything reading it during that close
            // sees it set, and nothing sees it afterwards.
            setCache("isNoExecuteShowInDesigner", "1");
            view.close();
            this.getView().sendFormAction(view);
            clearCache("isNoExecuteShowInDesigner");
        }
        // Only floating pages are remembered, so the next call closes at most the last floating
        // designer.
        if (isFloatForm) {
            this.setCache("floatDesignerPageId", pageId);
        }
    }

    private void clearCache(String cacheKey) {
        getPageCache().remove(cacheKey);
    }

    private String getCache(String cacheKey) {
        return getPageCache().get(cacheKey);
    }

    private void setCache(String cacheKey, String cacheValue) {
        getPageCache().put(cacheKey, cacheValue);
    }

    /**
     * 刷新报表
     */
    private void refreshReport() {
        TabInfo tabInfo = this.getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
        if (tabInfo != null) {
            this.updateReportTabStatus();
            this.fireReportTabSelectedEvent(tabInfo.getTabKey());
            if (this.getRptPluginCommonLogic().isApproveBill()) {
                List<String> cacheAuditList = this.getRptPluginCommonLogic().getCacheAuditList();
                // The save button is only ever shown here, for an approve bill whose current
                // report id is in the cached audit list. It is never hidden here.
                if (cacheAuditList != null && cacheAuditList.contains(this.getPageCache().get("current_report_id"))) {
                    this.getView().setVisible(true, "save");
                }
            }
        }
    }

    private void removeRelationCache() {
        Long processId = getCurrentReportProcessId();
        // Dimension relation caches and report-specific entries are dropped for the current report
        // process only. "loadAllSpread" is cleared regardless of process.
        ReportHelper.removeDimRelationCache(this.getView().getPageCache(), processId);
        ReportHelper.removeDimMemRelationCache(this.getView().getPageCache(), processId);
        this.getView().getPageCache().remove("approveAdjust");
        this.getView().getPageCache().remove("remarkColRel" + processId);
        this.getView().getPageCache().remove("loadAllSpread");
    }

    private void clearAjdustCache() {
        Long processId = getCurrentReportProcessId();
        // The adjustment cache key is page id, "#", process id; for example page "p1" and process
        // 1001 give "p1#1001".
        AdjustRecordCacheHelper.clearCache(this.getView().getPageId() + "#" + processId);
        if (this.getView().getPageCache().get("remarkAdjrecord" + processId) != null) {
            this.getView().getPageCache().remove("remarkAdjrecord" + processId);
        }
        // A failure to send the close message to the adjustment panel is swallowed, so the
        // remaining cache entries are still cleared.
        try {
            CommandParam commandParam = new CommandParam("bgm_rptpreparation",
                    "eb_adjustrecord",
                    "closeadjustpanel", new Object[0]);
            this.sendMsg(this.getView(), commandParam);
        } catch (Exception e) {

        }
        if (this.getView().getPageCache().get("adjPageModel_" + processId) != null) {
            this.getView().getPageCache().remove("adjPageModel_" + processId);
        }
        this.getView().getPageCache().remove("loadAllSpread");
    }

    private void removeExamineRemarkColCache() {
        Long processId = getCurrentReportProcessId();
        AbstractReportPlugin reportProcessPlugin = this.getReportProcessPlugin();
        if (reportProcessPlugin != null) {
            // The remark column is removed only when a report plugin exists. The cached check
            // results and colors are removed either way.
            reportProcessPlugin.removeRemarkCol("remarkColpr", true);
        }
        this.getView().getPageCache().remove("examineCheckResult" + processId);
        this.getView().getPageCache().remove("examineSignColor" + processId);
        // 控制开始勾稽检查标志--
        this.getView().getPageCache().remove("RUNEXAMINEWHENOPEN_SIGN" + processId);
    }

    //region import
    private void importBatchData(ReportImportTypeEnum importTypeEnum) {
        // Batch-style imports need the left tree node to be an organization. A single-report
        // import skips this check.
        if (importTypeEnum != ReportImportTypeEnum.IMPORT_SINGLE && !checkCurrentLeftNodeIsOrg()) {
            return;
        }
        boolean nopagenumber = ParamQueryServiceHelper.getBoolean(getModelId(), ParamEnum.BG018);//开启了“导出模板不含页面维”按钮

        long leftCurrentEntityId = getLeftCurrentEntityId();

        // With BG018 on, a batch import is refused for a non-leaf organization. A member that is
        // not found (null) is let through.
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_BATCH && nopagenumber) {
            IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(getModelId());
            // The member is looked up in the entity dimension under the scheme's organization
            // view.
            Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), getSchemeOrgViewId(), leftCurrentEntityId);
            if (member != null && !member.isLeaf()) {
                this.getView().showTipNotification(ResManager.loadKDString("开启\"导出模板不含页面维\"按钮，仅允许导入明细组织。", "ReportPreparationListPlugin_excel_14", "epm-eb-formplugin"));
                return;
            }
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_importdata");

        formShowParameter.setCustomParam("modelId", getModelId());
        if (importTypeEnum == ReportImportTypeEnum.IMPORT_SINGLE) {
            // A single-report import accepts one file and targets the current report process.
            formShowParameter.setCustomParam("maxfile", 1);
            formShowParameter.setCustomParam("taskprocessId", getProcessId());
            formShowParameter.setCustomParam("processId", getCurrentReportProcessId());
            DynamicObject templateDynamicObj = getTemplateDynamicObj();
            // No import page is opened when the current template record cannot be loaded.
            if (templateDynamicObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前报表不存在。", "ReportPreparationListPlugin_excel_02", "epm-eb-formplugin"));
                return;
            }
            formShowParameter.setCustomParam("currentTemplateNumber", templateDynamicObj.getString("number"));
            ITemplateModel templateModel = this.getTemplateModel();
            if (templateModel != null) {
                Map<String, Long> dimNumIdMap = new HashMap<>(16);

                Map<String, String> currentDefaultPageDimMemberMap = this.getCurrentDefaultPageDimMemberMap(templateModel, dimNumIdMap);

                // The map is sent as a Base64 string from SerializationUtils, so the import page
                // must decode it the same way.
                formShowParameter.setCustomParam("defaultPageDimMap", SerializationUtils.serializeToBase64(currentDefaultPageDimMemberMap));
                //金额单位
                String currentDataUnitKey = getCurrentDataUnitKey();
                if (StringUtils.isNotBlank(currentDataUnitKey)) {
                    // Only the last character of the cached data unit key is passed on, so a
                    // cached value ending in "3" sends "3". isNotBlank guarantees at least one
                    // character.
                    String changeunit = currentDataUnitKey.substring(currentDataUnitKey.length() - 1);
                    formShowParameter.setCustomParam("currentDataUnit", changeunit);
                } else if (templateModel.getTemplateBaseInfo() != null) {
                    formShowParameter.setCustomParam("currentDataUnit", templateModel.getTemplateBaseInfo().getDataunit());
                }
            }
            formShowParameter.setCustomParam("currentEntityId", getCurrentOrgId());
            formShowParameter.setCustomParam("sysCurVarMemberMap", JSON.toJSONString(getReportProcessPlugin().getSysCurVarMemberCache()));
        } else {
            // A batch import uses the scheme assignment id as the task process and the left tree
            // entity instead of the current report's org.
            formShowParameter.setCustomParam("taskprocessId", this.getCurrentSchemeAssignId());
            formShowParameter.setCustomParam("currentEntityId", leftCurrentEntityId);
        }

        formShowParameter.setCustomParam("currentPeriodId", getPeriodId());
        formShowParameter.setCustomParam("currentDataTypeId", getDataTypeId());
        formShowParameter.setCustomParam("currentVersionId", getVersionId());
        formShowParameter.setCustomParam("currentEntityViewId", getSchemeOrgViewId());
        formShowParameter.setCustomParam("bizRange", this.getSchemeBizRange());
        formShowParameter.setCustomParam("schemeId", this.getSchemeId());
        formShowParameter.setCustomParam("schemeAssignId", this.getCurrentSchemeAssignId());
        formShowParameter.setCustomParam("processtype", ProcessTypeEnum.REPORT.getNumber());
        // The enum is sent Base64-serialized, like the page dimension map.
        formShowParameter.setCustomParam("importType", SerializationUtils.serializeToBase64(importTypeEnum));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("导入数据", "ReportPreparationListPlugin_excel_03", "epm-eb-formplugin"));
        FormConfig formConfig = FormMetadataCache.getFormConfig("bgm_importdata");
        formShowParameter.setFormConfig(formConfig);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "importData"));
        this.getView().showForm(formShowParameter);
    }
    //endregion

    //region get/set

    private Long getTemplateId() {
        return IDUtils.toLong(getPageCache().get("current_rpt"));
    }

    private DynamicObject getTemplateDynamicObj() {
        Long templateId = this.getTemplateId();
        // No load is attempted for an empty template id; callers must handle null.
        if (IDUtils.isEmptyLong(templateId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
    }

    protected ITemplateModel getTemplateModel() {
        DynamicObject templateDynamicObj = this.getTemplateDynamicObj();
        if (templateDynamicObj == null) {
            return null;
        }
        return TemplateHelper.parseTemplateModel(templateDynamicObj);
    }

    private Long getCurrentOrgId() {
        return IDUtils.toLong(getPageCache().get("current_org"));
    }

    private Long getProcessId() {
        return IDUtils.toLong(getPageCache().get("current_processid"));
    }


    private IModelCacheHelper modelCacheHelper = null;

    /**
     * An empty model id returns null without caching anything. Otherwise the helper is created on
     * first use and then reused by this plugin instance.
     */
    private IModelCacheHelper getModelCacheHelper() {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return null;
        }
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        }
        return modelCacheHelper;
    }

    private Long getCurrentReportProcessId() {
        return IDUtils.toLong(getPageCache().get("current_report_id"));
    }

    private String getExportDataEntityName() {
        Long currentReportProcessId = getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            // An empty name is returned when there is no current report or its process record
            // cannot be loaded.
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("entity.name");
    }

    private String getExportDataVersionName() {
        Long currentReportProcessId = getCurrentReportProcessId();
        if (IDUtils.isEmptyLong(currentReportProcessId)) {
            // An empty name is returned when there is no current report or its process record
            // cannot be loaded.
            return "";
        }
        DynamicObject reportProcessObj = BusinessDataServiceHelper.loadSingle(currentReportProcessId, "eb_reportprocess");
        if (reportProcessObj == null) {
            return "";
        }
        return reportProcessObj.getString("version.name");
    }

    private String getCurrentDataUnitKey() {
        return getPageCache().get("cacheDataUnit" + this.getCurrentReportProcessId());
    }

    /**
     * The cached text must be an integer index; non-numeric text makes Integer.parseInt throw
     * NumberFormatException.
     */
    private MemberDisplayTypeEnum getShowDimType() {
        String displayTypeText = this.getPageCache().get("MemberDisplayType" + this.getCurrentReportProcessId());
        if (displayTypeText != null) {
            int displayIndex = Integer.parseInt(displayTypeText);
            for (MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()) {
                if (value.index == displayIndex) {
                    return value;
                }
            }
        }
        // NAME is the fallback when nothing is cached or no enum value has the cached index.
        return MemberDisplayTypeEnum.NAME;
    }

    //endregion

}
