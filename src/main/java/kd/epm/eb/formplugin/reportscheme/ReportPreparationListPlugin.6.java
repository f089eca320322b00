package kd.epm.eb.formplugin.reportscheme;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.perioddistribution.domain.utils.PeriodDisUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReportOrg;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.report.submission.enums.ReportSubmitTypeEnum;
import kd.epm.eb.formplugin.report.submission.vo.ReportSubmitRangeViewParam;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.collections4.CollectionUtils;

/**
 * List plugin for report preparation. It reacts to clicks on the org tree, the search and filter
 * controls and the org-commit buttons, and it runs the batch-commit checks.
 */
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
        IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage,
        ApproveBillEditSupport, TreeNodeCheckListener {

    private IModelCacheHelper modelCacheHelper = null;


    /**
     * Dispatches on the clicked control's key. The period-distribution check runs first, for every
     * key, before any branch below.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // 预算期间分配相关前置校验
        PeriodDisUtils.checkPeriodDistributionItemKey(this, key);


        switch (key) {
            case "modelswitch":
                showModelForm();
                return;
            case "treepanelswitchrpt":
                // Unsaved changes that can be saved are confirmed first, and the key is passed as
                // the confirm callback id. Only when nothing is pending does the panel switch
                // happen here.
                if (isModified() && canSaveReport()) {
                    showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？", "ReportBySchemePlugin_1",
                            "epm-eb-formplugin", new Object[0]), "treepanelswitchrpt");
                } else {
                    // For a central bill the view is closed instead, and break skips the
                    // left-panel switch.
                    if(isCentralBill()){
                        this.getView().close();
                        break;
                    }
                    switchShowLeftPanel(true);
                }
                return;
            case "searchbefore":
                searchNext(-1, null); // 上一个定位
                return;
            case "searchnext":
                searchNext(1, null); // 下一个定位
                return;
            case "searchbefore1":
                searchNext(-1, null); // 上一个定位
                return;
            case "searchnext1":
                searchNext(1, null); // 下一个定位
                return;
            case "tsearchbefore":
                searchNext(-1, "templatecatalogtree");
                return;
            case "tsearchnext":
                searchNext(1, "templatecatalogtree");
                return;
            case "orgcommit":
                showOrgCommitView();
                return;
            case "orgbatchcommit": // 组织树内批量提交

                // Puts the org tree into batch-commit mode for the focused node and re-renders the
                // list. The cancel button below makes the same calls with the flags flipped to
                // true.
                TreeNode treeNode = getOrgTreeFocusNode();

                ReportSubmitRangeController.getInstance().orgCommitVisible(this.getView(), "orgtree", false, true, treeNode);
                ReportSubmitRangeController.getInstance().orgCommitEnable(this.getView(), false);
                //批量提交时不展示审批中的分页
                showExamineReportListPanel(false);

                renderList(false);
                return;
            case "btn_orgcommit_cancel":// 组织树内取消提交
                TreeNode focusNode = getOrgTreeFocusNode();
                ReportSubmitRangeController.getInstance().orgCommitVisible(this.getView(), "orgtree", true, true, focusNode);
                ReportSubmitRangeController.getInstance().orgCommitEnable(this.getView(), true);
                renderList(false);
                return;
            case "btn_orgcommit_ok":// 组织树内确定提交
                // Checks run in this order: nothing checked, then more than 100 orgs, then orgs
                // with no committable report. The first failing check shows a tip and stops.
                final Set<Long> selectedLeftOrgIds = getCheckedLeftOrgIds();
                if(CollectionUtils.isEmpty(selectedLeftOrgIds)){
                    getView().showTipNotification(ResManager.loadKDString("请选择要提交的组织。", "ReportSubmitRangePlugin_1", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                if(selectedLeftOrgIds.size() > 100){
                    getView().showTipNotification(ResManager.loadKDString("不能同时提交超过100个组织的报表，请重新选择提交组织范围。", "", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                //勾选的组织中是否有没有可提交报表的组织
                Set<Long> hasNotRptEntityIds = new ReportPreparationListHelper().commitOrgIsAllHaveRpt(getModelId(), getPeriodId(),
                        getDataTypeId(), getVersionId(), getModelCacheHelper(), getSchemeOrgViewId(), getSchemeId(), selectedLeftOrgIds, getReportPreparationListLocal().getTemplateIdSet());
                if(CollectionUtils.isNotEmpty(hasNotRptEntityIds)){
                    // Names are collected into a set and joined with ";", so duplicate names show
                    // once and their order is not fixed.
                    DynamicObjectCollection query = QueryServiceHelper.query("epm_entitymembertree", "name", new QFilter[]{new QFilter("id", "in", hasNotRptEntityIds)});
                    getView().showTipNotification(ResManager.loadResFormat("组织“%1”没有可提交的报表。", "", "epm-eb-formplugin", String.join(";", query.stream().map(t -> t.getString("name")).collect(Collectors.toSet())) ));
                    return;
                }
                // The checked left-tree orgs limit what the submit-range view offers. The scheme
                // and assignment ids must be set before the view is opened.
                ReportSubmitRangeViewParam reportSubmitRangeViewParam = new ReportSubmitRangeViewParam(
                        ReportSubmitTypeEnum.batch_org_commit,// 提交组织树里多选（批量提交组织）
                        getModelId(), getSchemeBizRange(), getSchemeOrgViewId(), getPeriodId(), getVersionId(), getDataTypeId());
                reportSubmitRangeViewParam.setSchemeId(getSchemeId());
                reportSubmitRangeViewParam.setSchemeAssignId(getCurrentSchemeAssignId());
                // 左树勾选的组织范围
                reportSubmitRangeViewParam.setSelectedOrgIds(selectedLeftOrgIds);

                ReportSubmitRangeController.getInstance().openSubmitRangeView(this, this.getView(), reportSubmitRangeViewParam);
                break;
            case "showhidedetail":
                RptPluginCommonLogic.getInstance(this).showOrHideDetailLabelClick();
                break;
            case "btn_pagedim_float":
                String pageId = getPageIdAndCache(this.getPageCache(), "eb_rptpagedim_float");
                RptPluginCommonLogic.getInstance(this).openFloatPageDimForm(pageId);
                break;
            default:
                // Filter and current-variable keys follow the same save-confirm rule as the panel
                // switch. Any other unknown key is ignored.
                if (key.startsWith("filter_")) {
                    if (isModified() && canSaveReport()) {
                        showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？",
                                "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), key);
                    } else {
                        RptPluginCommonLogic.getInstance(this).filterClick(key);
                    }
                } else if (key.startsWith("syscurvar_")) {
                    if (isModified() && canSaveReport()) {
                        showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？",
                                "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), key);
                    } else {
                        RptPluginCommonLogic.getInstance(this).sysCurVarClick(key);
                    }
                }
                break;
        }
    }

    /**
     * Commits all uncommitted reports of the focused org and its subordinates, after the user
     * confirms.
     */
    private void showOrgCommitView() {
        if (ReportHelper.isRptSchemeClosed(this.getCurrentSchemeAssignId())) {
            getView().showErrorNotification(ResManager.loadKDString("该方案已禁用或关闭，无法进行此操作。", "ReportPreparationListPlugin_41", "epm-eb-formplugin", new Object[0]));
            return;
        }
        TreeView orgtree = (TreeView) this.getView().getControl("ORGTREE");
        // The submit type is cached before any validation, so it stays set even when a check below
        // stops the commit.
        this.getPageCache().put("submitType", "batchCommit");
        // Without the org tree control this method does nothing beyond the cache write.
        if (orgtree != null) {
            TreeNode focusNode = getOrgTreeFocusNode();
            if (focusNode == null) {
                this.getView().showMessage(
                        ResManager.loadKDString("请选择一个组织。", "ReportPreparationListPlugin_23", "epm-eb-formplugin", new Object[0]));
                return;
            }


            // Scheme, period, version and data type are checked in that order. The first empty one
            // shows a message and stops.
            DynamicObject schemecondition = (DynamicObject) this.getView().getModel().getValue("schemecondition");
            if (schemecondition == null) {
                this.getView().showMessage(
                        ResManager.loadKDString("请选择一个编制方案。", "ReportPreparationListPlugin_21", "epm-eb-formplugin", new Object[0]));
                return;
            }
            DynamicObject year = (DynamicObject) this.getView().getModel().getValue("year");
            if (year == null) {
                this.getView().showMessage(
                        ResManager.loadKDString("请选择一个预算期间。", "ReportPreparationListPlugin_22", "epm-eb-formplugin", new Object[0]));
                return;
            }
            DynamicObject version = (DynamicObject) this.getView().getModel().getValue("version");
            if (version == null) {
                this.getView().showMessage(ResManager.loadKDString("请选择一个版本。", "ReportPreparationListPlugin_24", "epm-eb-formplugin", new Object[0]));
                return;
            }
            DynamicObject datatype = (DynamicObject) this.getView().getModel().getValue("datatype");
            if (datatype == null) {
                this.getView().showMessage(
                        ResManager.loadKDString("请选择一个数据类型。", "ReportPreparationListPlugin_25", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // The focused node id is cached for the commit step that follows.
            this.getPageCache().put("select_org", focusNode.getId());

            JSONObject paramMap = ParamQueryServiceHelper.getJSON(getModelId(), ParamEnum.BG011);
            String tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织所有未提交的预算表？（其中编制方案为“%2”、期间为“%3”、版本为“%4”、数据类型为“%5”）", "ReportPreparationListPlugin_36", "epm-eb-formplugin",
                    focusNode.getText(), schemecondition.get("name"), year.get("name"), version.get("name"), datatype.get("name"));
            // 取“同步锁定”参数（BG011）的值
            if (Objects.nonNull(paramMap)) {
                final IModelCacheHelper modelCacheHelper = getModelCacheHelper();
                // With data lock on, the confirm text also names the AuditTrail member from the
                // parameter.
                if (paramMap.getBoolean("datalockswitch") && modelCacheHelper != null) {
                    // 如果“同步锁定”打开
                    final Long audittrail = paramMap.getLong("audittrail");
                    final Member member = modelCacheHelper.getMember("AuditTrail", 0L, audittrail);
                    // If that member is not found, its name is passed as null into the message.
                    final String name = member != null ? member.getName() : null;
                    tip = ResManager.loadResFormat("确定批量提交组织“%1”及下级组织所有未提交的预算表？（其中编制方案为“%2”、期间为“%3”、版本为“%4”、数据类型为“%5”，对应线索为“%6”的数据同步锁定）", "ReportPreparationListPlugin_37", "epm-eb-formplugin",
                            focusNode.getText(), schemecondition.get("name"), year.get("name"), version.get("name"), datatype.get("name"), name);
                }
            }

            CommitCommandBGMReportOrg commitCommandBGMReportOrg = new CommitCommandBGMReportOrg("orgcommit");
            // beforeExecute must run before getRptTemps, which gathers the reports to commit using
            // this command.
            commitCommandBGMReportOrg.beforeExecute(this);

            Collection<ApproveBillRptTemp> rptTemps = commitCommandBGMReportOrg.getRptTemps("orgcommit", getView(), this, getPageCache());

            // The confirm tip built above is shown before the commit proceeds, and the org view id
            // is converted to a long.
            ApproveBillUtil.doEntityCommitClick(rptTemps, this, getView(), this.getPageCache(), this.getModelId(), this.getUserId(), tip, "orgcommit", IDUtils.toLong(this.getOrgViewId()));
        }
    }


    /**
     * 左树勾选的组织ID
     */
    private Set<Long> getCheckedLeftOrgIds() {
        // Checked node ids are treated as org numbers and mapped to member ids. The set removes
        // duplicates, and nothing checked gives an empty set.
        final List<String> checkedLeftOrgNumbers = getCheckedLeftOrgNumbers();
        final Set<Long> orgIds = new HashSet<>(checkedLeftOrgNumbers.size());

        iterateOrgMember(checkedLeftOrgNumbers,member ->{
            orgIds.add(member.getId());
        });
        return orgIds;
    }

    /**
     * 返回左树勾选的节点ID
     */
    private List<String> getCheckedLeftOrgNumbers() {
        // Never returns null. An empty or missing checked list becomes a new empty list, so
        // callers can call size() safely.
        final TreeView treeView = (TreeView)this.getControl("orgtree");
        final List<String> checkedNodeId = treeView.getTreeState().getCheckedNodeIds();
        if(CollectionUtils.isEmpty(checkedNodeId)) {
            return new ArrayList<>(16);
        }
        return checkedNodeId;
    }

    /**
     * Returns the CurrentAuditNode show parameter, or null when it is absent or empty.
     */
    private String getCurAuditNodeName(){
        String nodeName = (String) this.getView().getFormShowParameter().getCustomParam("CurrentAuditNode");
        if (kd.bos.util.StringUtils.isNotEmpty(nodeName)){
            return nodeName;
        }
        return null;
    }

}
