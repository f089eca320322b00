package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.constant.EnterPageFromEnum;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationSchemeAssignFilter;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener
        , TreeNodeClickListener, IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {

    protected AbstractReportPlugin abstractReportPlugin = null;
    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);
    private TemplateUserQueryResult userTemplatePermDetails = null;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView()
                .getFormShowParameter().getCustomParams();
        Object modeIdObj = customParams.get("model");
        Object billProcessIdObj = customParams.get("BILL_PROCESSID");
        Object billOrgIdObj = customParams.get("BILL_ORGID");
        Object schemeId = customParams.get("source");
        Object status = customParams.get("status");
        if (status != null) {
            this.getPageCache().put("status", String.valueOf(status));
        }
        this.getView().setEnable(false, "year", "version", "datatype");
        this.getView().setVisible(false, "predictpanel", "versionconstrastpanel",
                "adjustrecordpanel", "perioddistributionpanel");
        this.getPageCache().put("isExamineVisible", "false");
        final boolean isApproveBill = isApproveBill();
        final boolean isCentralBill = isCentralBill();
        final boolean isBudgetForm = BudgetFormHelper.isBudgetForm(getView());
        if (isApproveBill) {
            // An approve bill needs all four parameters. If any is missing, the method returns
            // before initPageData, and the page keeps only the fields disabled and hidden above.
            if (modeIdObj == null || billProcessIdObj == null || billOrgIdObj == null || schemeId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("审批单据参数不正确。", "ReportPreparationListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Only the value "1" counts as a normal approve entry. Any other value is treated as a
            // message approval, which also locks the scheme selectors and hides the toolbar and
            // template tab.
            if ("1".equals(getApproveBill())) {
                cacheEnterPageFrom(EnterPageFromEnum.APPROVE);
            } else {
                cacheEnterPageFrom(EnterPageFromEnum.MSGAPPROVE);
                this.getView().setEnable(false, "year", "version", "datatype",
                        "schemecondition", "schemeassign");
                this.getView().setVisible(false, "toolbarap", "templatetab");
            }
            this.getView()
                    .setVisible(false, "modelswitch", "btn_batchcommit", "btn_batchopen", "flexpanelap_all11");
            // This builds the same "modelid" key that getModelId reads, so it must be cached
            // before initModel runs.
            this.getPageCache().put("model" + "id", modeIdObj
                    .toString());
            this.getPageCache().put("source", schemeId.toString());
            this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
            this.getPageCache().put("BILL_ORGID", billOrgIdObj.toString());
            // The cache entries above must be set first, because model and search initialisation
            // read them from the page cache.
            this.initModel();
            this.initSearchValueFromApprove();
            final String curAuditNodeName = this.getCurAuditNodeName();
            if (StringUtils.isNotEmpty(curAuditNodeName)) this.getPageCache().put("curAuditNodeName", curAuditNodeName);

            // An Excel source simulates a click on the examine report item. This happens before
            // initPageData runs.
            if ("excel".equals(customParams.get("sourceFrom"))) {
                this.getPageCache().put("sourceFrom", "excel");
                this.itemClick(new ItemClickEvent(this, "examinereport_inlist", ""));
            }
        } else if (isFromRelationGraph()) {
            this.getView().setEnable(false, "year", "version", "datatype",
                    "schemecondition", "schemeassign");
            this.getView().setVisible(false, "toolbarap", "templatetab");
            this.getView()
                    .setVisible(false, "modelswitch", "btn_batchcommit", "btn_batchopen", "flexpanelap_all11");
            this.getPageCache().put("modelid", modeIdObj
                    .toString());
            this.getPageCache().put("source", schemeId.toString());
            this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
            this.getPageCache().put("BILL_ORGID", billOrgIdObj.toString());
            this.initModel();
            this.initSearchValueFromApprove();
            // The scheme id is cached as the current task before the reports from the approve bill
            // are batch opened.
            this.getPageCache().put("current_taskp", String.valueOf(getSchemeId()));
            getRptPluginCommonLogic().batchOpenReports(new ArrayList<>(getRptProcessIdListFromApprove()), this.getOrgViewId());
        } else if (!isFromExamineCheckReport()) {
            if (isBudgetForm) {
                this.getPageCache().put("modelid", modeIdObj
                        .toString());
                this.getPageCache().put("source", schemeId.toString());
                this.getPageCache().put("BILL_PROCESSID", billProcessIdObj.toString());
                this.initModel();
                this.initSearchValueFromApprove();
                getRptPluginCommonLogic().batchOpenReports(new ArrayList<>(getRptProcessIdListFromApprove()), this.getOrgViewId());
            } else {
                boolean isFromEntryParam = this.isFromEntryParam(e);
                // Opening by entry parameter returns early and skips initPageData and all button
                // setup below.
                if (isFromEntryParam) {
                    this.openByEntryParam(e);
                    return;
                }
                this.getView().setVisible(true, "modelswitch", "btn_batchcommit", "btn_batchopen", "flexpanelap_all11");
                cacheEnterPageFrom(EnterPageFromEnum.NORMAL);
                this.initModel();
                this.initSearchValue();
            }
        }

        initPageData(true, true);

        if(getRptPluginCommonLogic().isInProcessApproveBill()){
            updateApproveBillStatusLabel();
        }
        //设置按钮的显示隐藏
        setVisible();

        boolean fromAuditPage = this.isFromAuditPage();
        // 审批单据：处理左侧列表、去列表按钮和退出按钮；其他情况隐藏去列表按钮
        if (isApproveBill) {
            IFormView iFormView = this.getView().getParentView();
            // Without a parent view, the method stops here, so the approve, reject and recalc
            // button settings below are not applied.
            if (iFormView == null) return;

            String isShowList = iFormView.getPageCache().get("isShowList");
            // The left panel is collapsed when the parent has cached isShowList and this is not a
            // central bill. Otherwise the showReport parameter decides whether to hide the left
            // side or open all reports.
            if (StringUtils.isNotEmpty(isShowList) && !isCentralBill) {
                this.setCollapsible("splitcontainerap1","splitpanelap2",true);
            } else {
                Boolean showReport = (Boolean) this.getView().getFormShowParameter().getCustomParam("showReport");
                if (!showReport) {
                    switchLeftSplitContainer(false);
                } else {
                    openAllRpt();
                }
            }
            // 集中审批时，仅从集中审批列表打开且不是全部打开才显示去列表按钮
            boolean visible = !isCentralBill || (CentralOptimization.getInstance().isFromCentralList(this.getView())
                    && !CentralOptimization.getInstance().isCentralOpenAll(this.getView()));
            this.getView().setVisible(visible, "btn_tolist");

            setCollapsible("splitcontainerap", "splitpanelap", true);

            if (fromAuditPage && !ApproveUtils.getInstance().isExtClassExist()) {
                this.getView().setVisible(false, "exit");
            }
        } else {
            this.getView().setVisible(false, "btn_tolist");
        }
        // 操作的按钮，其中审批驳回按钮需要额外区分状态，其他按钮取固定设置值
        String billStatus = BgTaskExecuteHelper.getBillStatus(0L, getApproveBillId());
        boolean rejectOpinion = ParamQueryServiceHelper.getBoolean(this.getModelId(), ParamEnum.BG007);
        // These buttons apply only on the audit page when the bill is not rejected. BG008 controls
        // the approve button.
        if (fromAuditPage && !ApproveBillStatus.REJECT.getNumber().equals(billStatus)) {
            this.getView().setVisible(ParamQueryServiceHelper.getBoolean(this.getModelId(),ParamEnum.BG008), "btn_approve");
            boolean rejectOnReport = ParamQueryServiceHelper.getBoolean(this.getModelId(),ParamEnum.BG034);
            boolean fromHasDealPage = this.isFromHasDealPage();

            // 只有提交状态下才可以操作审批驳回
            boolean isSubmit = ApproveBillStatus.SUBMIT.getNumber().equals(billStatus) && !fromHasDealPage;
            this.getView().setVisible(isSubmit && (rejectOnReport || rejectOpinion), "btn_reject");
            this.getView().setEnable(isSubmit && rejectOpinion, "btn_reject");

            this.getView().setVisible(isSubmit && rejectOnReport && !isCentralBill, "btn_rejectonreport");
            // 设置节点上的一些按钮可见性
            ApproveOptimization.getInstance().setWfRefBtnVisible(this.getView().getParentView(), this.getView());
        } else {
            this.getView().setVisible(false, "btn_approve", "btn_reject", "btn_rejectonreport");
            this.getView().setVisible(false, ApproveOptimization.getInstance().getWFRefBtnKeys());
        }

        // 审批意见按钮仅审批单据显示
        this.getView().setVisible(isApproveBill, "btn_approveopinion");
        this.getView().setVisible(!isApproveBill, "btn_import_data", "btn_export_template", "audittype",
                "auditor");
        // The reject opinion fields follow BG007 alone, whatever page the view was opened from.
        this.getView().setVisible(rejectOpinion, "rejectopinion", "rejecthasmodify");

        // 预算表单打开时隐藏这两个面板
        this.setItemvisible(!isBudgetForm, "flexpanelap16", "flexpanelap62");
        // 审批单据和集中审批不显示重算按钮
        boolean reCalcVisible = !isApproveBill && !isCentralBill && CommonUtils.btnReCalcVisible(getModelId());
        this.getView().setVisible(reCalcVisible, "btn_recalc");
        ReportHelper.setLongNameNumDisVisible(this.getModelId(), this.getView());
    }

    /**
     * The default filter is chosen in this order: no assignment records gives null, then the
     * default record, then the user's saved selection, then the newest assignment, and otherwise
     * null.
     */
    private ReportPreparationSchemeAssignFilter getDefaultSchemeAssignFilter() {
        DynamicObjectCollection schemeAssignRecord = this.getSchemeAssignRecord();
        if (CollectionUtils.isEmpty(schemeAssignRecord)) { // 没有方案分配记录
            return null;
        }

        DynamicObject schemeAssignObj = this.getDefaultSchemeAssignRecord();
        if (schemeAssignObj != null) {
            return new ReportPreparationSchemeAssignFilter(schemeAssignObj.getLong("id"), schemeAssignObj.getLong("scheme"), schemeAssignObj.getLong("year"), schemeAssignObj.getLong("datatype"),
                    schemeAssignObj.getLong("version"));
        }

        Map<String, Long> userSelect = UserSelectUtils.getWholeUserSelectByBusinessModelId(this.getView(), this.getModelId(), Map.class);
        // The saved selection is used only when it holds a schemeassign value. The other keys may
        // be null and are passed on as they are.
        if (userSelect != null && userSelect.get("schemeassign") != null) {
            return new ReportPreparationSchemeAssignFilter(userSelect.get("schemeassign"), userSelect.get("schemecondition"), userSelect.get("year"), userSelect.get("datatype"), userSelect.get("version"));
        }

        DynamicObject newestSchemeAssign = this.getNewestSchemeAssign();
        if (newestSchemeAssign != null) {
            return new ReportPreparationSchemeAssignFilter(newestSchemeAssign.getLong("id"), newestSchemeAssign.getLong("scheme"), newestSchemeAssign.getLong("year"),
                    newestSchemeAssign.getLong("datatype"), newestSchemeAssign.getLong("version"));
        }

        return null;
    }

    /**
     * 显示审批单据状态标签
     */
    private void updateApproveBillStatusLabel() {
        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(getView());

        DynamicObject approveBill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", new QFilter("id", "=", approveBillId).toArray());
        if (approveBill != null) {
            String billStatus = approveBill.getString("billstatus");
            // Each status B, C and E shows its own label. Any other status shows no label, but the
            // tree panel switch is still hidden.
            if ("B".equals(billStatus)) {
                this.getView().setVisible(true,"approvebillstatus" ,"unapprovestatus");
            } else if ("C".equals(billStatus)) {
                this.getView().setVisible(true,"approvebillstatus" ,"incompletestatus");
            } else if ("E".equals(billStatus)) {
                this.getView().setVisible(true,"approvebillstatus" ,"completestatus");
            }
            this.getView().setVisible(false, "treepanelswitchrpt");
        }
    }

    private void setVisible(){
        if (isApproveBill()) {
            this.getView().setVisible(true, "btn_batch_import_data");
        }
        // The scheme field is always hidden, even for approve bills.
        this.getView().setVisible(false, "scheme");
        ReportSubmitRangeController.getInstance().setVisible(this.getView());
    }

    @Override
    public Long getModelId() {
        // The cached model id wins. If the cache holds a value that converts to an empty id, a tip
        // page opens and 0 is returned, not null.
        String modelidStr = this.getPageCache().get("modelid");
        if (StringUtils.isNotEmpty(modelidStr)) {
            Long modelId = IDUtils.toLong(modelidStr);
            if(IDUtils.isEmptyLong(modelId)){
                CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
                ExecuteAnalyseUtil.getInstance().openTipPage(ResManager.loadKDString("请选择体系。",  "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin", new Object[0]), this.getView(), closeCallBack);
                return 0L;
            }
            return modelId;
        }
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if(IDUtils.isEmptyLong(modelId)){
            CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
            ExecuteAnalyseUtil.getInstance().openTipPage(ResManager.loadKDString("请选择体系。", "ReportPreparationListPlugin_excel_09", "epm-eb-formplugin", new Object[0]), this.getView(), closeCallBack);
            return 0L;
        }
        // The resolved id is cached, so later calls skip the lookup and take the branch above.
        this.getPageCache().put("modelid", modelId + "");
        return modelId;
    }

    @Override
    public void clickRefresh() {
        workFlowStatusChanged();
    }

    @Override
    public void workFlowStatusChanged() {
        // The list is always refreshed. The report panel is refreshed only while it is visible.
        this.refreshReportList();
        if (reportPanelIsVisible()) {
            this.itemClick(new ItemClickEvent(this, "refresh", ""));
        }
    }

    @Override
    public QFilter setEntityFilter() {
        Long current_org = IDUtils.toLong(getPageCache().get("current_org"));
        Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
        Long schemeAssignId = IDUtils.toLong(this.getPageCache().get("current_processid"));
        QFilter qFilter = null;
        // A filter is built only when both the current org and the current template are set.
        // Otherwise null is returned and no restriction is added.
        if (IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId) ) {
            qFilter = new QFilter("model", "=", getModelId());
            Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(getModelId(), templateId, schemeAssignId, ProcessTypeEnum.REPORT);
            if (CollectionUtils.isNotEmpty(tmplOrgs)) {
                // The current org is OR'ed into the template's org range so it stays selectable
                // even when it lies outside that range. If the range is empty, only the model
                // condition applies.
                QFilter qFilter2 = new QFilter("id", "=", current_org).or(new QFilter("number", "in", tmplOrgs));
                qFilter = qFilter.and(qFilter2);
            }
        }
        return qFilter;
    }

    /**
     * 根据情况取报表插件
     *
     * @return AbstractReportPlugin
     */
    @Override
    public AbstractReportPlugin getReportProcessPlugin() {
        // The plugin is kept in a field and rebuilt only when it is null or no longer fits
        // current_rpt_type. For example, after switching from a dynamic template to a fixed one,
        // the old DynamicReportProcess is replaced.
        if (abstractReportPlugin == null || !matchPluginType(abstractReportPlugin)) {
            initReportPlugin(this.getPageCache().get("current_rpt_type"));
        }
        return abstractReportPlugin;
    }

    /**
     * Only the DYNAMIC and EBFIX types are checked. A missing or any other type counts as a match,
     * so the cached plugin is reused.
     */
    private boolean matchPluginType(AbstractReportPlugin plugin) {
        if (plugin == null) {
            return true;
        }
        String rpt_type = this.getPageCache().get("current_rpt_type");
        if (rpt_type != null) {
            if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type)) {
                return plugin instanceof DynamicReportProcess;
            }
            if (BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type)) {
                return plugin instanceof FixReportProcess;
            }
            return true;
        }
        return true;
    }

    private void cacheEnterPageFrom(EnterPageFromEnum enterPageFromEnum) {
        getPageCache().put("enterPageFrom", enterPageFromEnum.getCode());
    }

    public void initTreeData() {
        Boolean aBoolean = checkSchemeAssign();
        // When the scheme assignment check fails, the export and import buttons are disabled and
        // hidden, and the entity and template id sets are left as they were.
        if (!aBoolean) {
            this.getView().setEnable(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg", "btn_batch_export_template");
            this.getView().setVisible(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg", "btn_batch_export_template");
            return;
        }
        ReportPreparationListHelper reportPreparationListHelper = getReportPreparationListHelper();
        Long modelId = this.getModelId();
        Long schemeId = this.getSchemeId();
        Long bizModelId = this.getSchemeBizRange();
        Long entityViewId = this.getSchemeOrgViewId();

        log.info("initTreeData modelId:{} schemeId:{} bizModelId:{} viewId:{} isApproveBill:{} isFromRelationGraph:{}", modelId, schemeId, bizModelId, entityViewId, this.isApproveBill(), this.isFromRelationGraph());

        // In normal entry, the ids come from the user's permissions. For approve bills and
        // relation graph entry, they come from the bill's report processes.
        if (!this.isApproveBill() && !this.isFromRelationGraph()) {
            Set<Long> entityTreeIdSet = reportPreparationListHelper.getEntityTreeIdSet(modelId,schemeId,bizModelId,entityViewId);
            log.info("User getEntityTreeIdSet size:" + entityTreeIdSet.size());
            // An empty entity set only turns off the export and import buttons. The empty set is
            // still stored below.
            if (CollectionUtils.isEmpty(entityTreeIdSet)) {
                this.getView().setEnable(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg", "btn_batch_export_template");
                this.getView().setVisible(false, "btn_export_data", "btn_batch_import_data", "btn_exportbyorg", "btn_batch_export_template");
            }
            Set<Long> templateTreeIdSet = reportPreparationListHelper.getTemplateTreeIdSet(modelId,schemeId);
            log.info("User getTemplateTreeIdSet size:" + templateTreeIdSet.size());
            // The permission details are refreshed only in this branch. On other entries the field
            // keeps its previous value.
            userTemplatePermDetails = TemplatePermServiceHelper.getUserTemplatePermDetails(modelId, TemplateTypeEnum.BUDGET, templateTreeIdSet, entityTreeIdSet, entityViewId);
            getReportPreparationListLocal().setEntityIdSet(entityTreeIdSet);
            getReportPreparationListLocal().setTemplateIdSet(templateTreeIdSet);
        } else {
            Set<Long> templatePermInScheme = getTemplateEntityPermHelper().getTemplatePermInScheme(schemeId);
            Set<Long> entityPermInScheme = getTemplateEntityPermHelper().getEntityPermInScheme(schemeId, getModelCacheHelper(), entityViewId);

            List<ReportProcess> reportProcessFromApprove = getReportProcessFromApprove(null);
            // An id is kept only if it appears both in the bill's report processes and in the
            // scheme's permissions. Templates and entities are filtered independently.
            Set<Long> entityIdFromApprove = new HashSet<>(16);
            Set<Long> templateIdFromApprove = new HashSet<>(16);
            for (ReportProcess reportProcess : reportProcessFromApprove) {
                if (templatePermInScheme.contains(reportProcess.getTemplateId())) {
                    templateIdFromApprove.add(reportProcess.getTemplateId());
                }
                if (entityPermInScheme.contains(reportProcess.getEntityId())) {
                    entityIdFromApprove.add(reportProcess.getEntityId());
                }
            }
            getReportPreparationListLocal().setEntityIdSet(entityIdFromApprove);
            getReportPreparationListLocal().setTemplateIdSet(templateIdFromApprove);
        }
    }

}
