package kd.epm.eb.formplugin.task;
import com.google.common.collect.Lists;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.currencyConvert.CurrencyConvertException;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTaskOrg;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.task.command.BgCurrencyConvertCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.TaskTreePanelDraw;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.TemplateModelHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Budget task execution list page. It hosts the left task tree and status panel and delegates
 * report editing to a report plugin that is built lazily.
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin,IRptMutexSupport,
        EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp,
    ApproveBillEditSupport,IBaseEntryGridListPage, TreeNodeQueryListener, ITreeSearchVirtual {

    /**
     * Built lazily by getReportProcessPlugin. Code that reads this field directly sees null until
     * a report has been opened.
     */
    protected AbstractReportPlugin abstractReportPlugin = null;

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgTaskExecutePlugin.class);

    private TreeNode cacheLeftRoot = null;


    /**
     * An empty or null message from the task monitor check means the preceding tasks allow the
     * operation. Any other text aborts it as a business exception.
     */
    public void checkPreTask(Set<Long> taskIds, ReportOperationEnum reportOperation, Long entityViewId) {
        String errInfo = BgTaskDeployListService.getInstance().checkTaskMonitor(getModelId(), taskIds, reportOperation, getCurrentOrgId(), entityViewId);
        if (StringUtils.isNotEmpty(errInfo)) {
            throw new KDBizException(errInfo);
        }
    }

    @Override
    /**
     * 弹出框关闭回调处理
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        try{
            String key = evt.getActionId();
            if("DIM_FORM_CLOSE".equals(key)){
                Object res = evt.getReturnData();
                // The dialog returns a Boolean, and only true shows the success message. The
                // refresh steps below run even when no bill was created.
                if (res != null && (Boolean) res) {
                    getView().showSuccessNotification(ResManager.loadKDString("审批单创建成功。", "BgTaskExecutePlugin_17", "epm-eb-formplugin"));
                }

                // Order matters: the workflow status is updated first, then the current node is
                // reloaded, then the status counts are rebuilt, and finally the "all" status
                // filter is selected.
                workFlowStatusChanged();

                fireCurrTreeNodeClick();
                // 重新加载左侧状态
                refreshStatusPanel();
                clickStatusAll();
                return;
            }else if("modelclick".equals(key)){
                if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                    // Only the first selected row is used as the model.
                    if (returnData.size() > 0) {
                        getModel().setValue("model", returnData.get(0).getPrimaryKeyValue());
                        // 根据模型控制审批单按钮展示
                        BgTaskExecuteHelper.hideExamineBtn(this.getView(), getModelId());
                    }
                }
                return;
            }else if("floatpasteupdate".equals(key) || "insertFloatRows".equals(key) || "customSort".equals(key)){
                getReportProcessPlugin().closedCallBack(evt);
                return;
            } else if ("currency_convert".equals(key)) {
                Object res = evt.getReturnData();
                if (res == null || StringUtils.isEmpty(res.toString())) {// winform点叉
                    return;
                }
                // A CurrencyConvertException only shows a tip and leaves the page unrefreshed. Any
                // other exception is logged and rethrown wrapped as a business exception. A
                // refresh happens only when the conversion succeeds.
                try {
                    new BgCurrencyConvertCommand(res.toString()).execute(this);
                    this.getView().showTipNotification(ResManager.loadKDString("折算完毕，请在折算表中检查数据准确性。", "BgTaskExecutePlugin_72", "epm-eb-formplugin"));
                    this.clickRefresh();
                } catch (CurrencyConvertException e) {
                    this.getView().showTipNotification(e.getMessage());
                } catch (Exception e) {
                    log.error("bg-currency-convert-log : ", e);
                    throw new KDBizException(ResManager.loadResFormat("执行货币折算出错“%1”,详情请查看货币折算日志。", "BgTaskExecutePlugin_73", "epm-eb-formplugin", e.getMessage()));
                }
                return;
            }
            else if ("callback_upload_cell_attchement".equals(key)) {
                Object backData = evt.getReturnData();
                setCellTag(backData);
                return;
            } else if ("callback_upload_attchement".equals(key)) {
                // 附件上传结果回写
                long reportProcessId = getReportProcessId();
                String pageMembersKey = getReportProcessPlugin().getPageMembersKey();
                getReportProcessPlugin().setTaskAttachementTag(reportProcessId, pageMembersKey);
                return;
            }else if ("exportReport".equals(key)) {
                return;
            } else if (key.equals("perioddistribution")) {
                // Closing the period distribution dialog reuses the refresh toolbar path.
                itemClick(new ItemClickEvent(evt.getSource(), "refresh", ""));
                return;
            } else if ("importData".equals(key)) {
                // 正式数据导入结果回写
                handleImportCloseCallBack(evt);
                return;
            } else if (StringUtil.equals(key, "exportReportList")) {
                exportReportList(evt);
                return;
            } else if ("refreshCell".equals(key)) {
                // Reads the field instead of the getter, so no report plugin is created just to
                // refresh a cell.
                if (abstractReportPlugin != null)
                    fireCurrTreeNodeClick();
                return;
            } else if ("commit".equals(key)) {
                Object returnData = evt.getReturnData();
                afterCommitRpt(returnData);
                return;
            } else if ("importDataCloseCallBack".equals(key)) {
                endImportDataCloseCallBack(evt);
                return;
            } else if ("exportCloseCallBack".equals(key)) {
                handleExportCloseCallBack(evt.getReturnData());
            } else if ("examineCheckReport".equals(key)) {
                examineCheckReportCallBack(evt);
                return;
            } else if ("callback_float_pagedim".equals(key)) {
                RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
            }
            else if ("needCheckMetricNotNull".equals(key)) {
                Object returnData = evt.getReturnData();
                // Re-runs the commit only when the dialog echoes back this action id. Any other
                // return value cancels it.
                if (returnData !=null && "needCheckMetricNotNull".equals((String) returnData)) {
                    handleCommit("needCheckMetricNotNull");
                }
                return;
            } else if (key.startsWith("filter_") || key.startsWith("syscurvar_")) {
                RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
            } else if ("transfer_callback".equals(key)) {
                Object returnData = evt.getReturnData();
                if (returnData != null) {
                    if (isSupervisorView()) {
                        getView().showSuccessNotification(ResManager.loadKDString("任务转交成功。", "BgMyTaskTransferSettingPlugin_4", "epm-eb-formplugin"));
                    } else {
                        getView().showSuccessNotification(ResManager.loadKDString("任务转交消息已发送；接收人同意后，任务转交成功。", "BgMyTaskTransferSettingPlugin_3", "epm-eb-formplugin"));
                    }
                }
                return;
            }  else if ("examineCheckResult".equals(key)) {
                String returnData = (String) evt.getReturnData();
                if (!"success".equals(returnData)) {// winform点叉
                    return;
                }
                // The page cache holds the pending bill as ApproveBillSubMitInfo JSON. If it is
                // empty, there is nothing to submit.
                String currBill = getPageCache().get("currBill");
                if (org.apache.commons.lang3.StringUtils.isEmpty(currBill)) {
                    return;
                }
                ApproveBillInfo approveBillInfo = getApproveBillInfo();
                if (approveBillInfo != null && approveBillInfo.isCentralBill()) {// 中央审批单不走审阅和维度选择
                    handleCommit("commit", true);// 提交
                    return;
                }
                ApproveBillSubMitInfo bgmBill = SerializationUtils.fromJsonString(currBill, ApproveBillSubMitInfo.class);
                CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill, getView(), "bgm_dimrangeselect", this);
                return;
            } else if ("notpromptconfirm".equals(key)) {
                Object returnData = evt.getReturnData();
                if (returnData instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                    CommitCommandUtil.doCommitByNotPromptConfirm(returnDataMap,getModelId(),getUserId(),getPageCache(),getView(),this);
                }
            } else if ("orgcommit_notpromptconfirm".equals(key)) {
                Object returnData = evt.getReturnData();
                if (returnData instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                    ApproveBillUtil.saveUserSelNotPrompt(returnDataMap,getModelId(),getUserId());
                    String result = (String) returnDataMap.get("result");
                    // The user's "do not prompt" choice is saved whether or not the commit is
                    // confirmed. The result arrives as the string "true", not as a Boolean.
                    if("true".equals(result)){
                        doOrgCommit();
                    }
                }
            } else if ("examineFloatClose".equals(key) || "examineResultClose".equals(key)) {
                // The getter builds the plugin when it is missing, so null here means no report
                // type could be initialised.
                if (getReportProcessPlugin() == null) {
                    return;
                }
                getPageCache().remove("currentFloatId");
                changeSplRuleStatus(true);
            } else if ("reportExportAddActionId".equals(key)) {
                ApproveOptimization.getInstance().handleCloseCallback(getView(),getModelId(),evt.getReturnData());
            }
            else if("batch_examine".equals(key)){
                ListSelectedRowCollection retData = (ListSelectedRowCollection) evt.getReturnData();
                // A null selection means the dialog was closed. Otherwise the selected org ids are
                // cached as JSON for the examine command. The ReportCommitTaskCallBack branch
                // removes them again.
                if (retData != null) {
                    initFilterCache();
                    getPageCache().put("examineOrgIds",JsonUtils.getJsonString(retData.getPrimaryKeyValues()));
                    getCommitPlugin("examinecheck_inlist").execute(this);
                }
            }else if ("submitRangeCallBackId".equals(key)) {
                // 报表提交范围回调
                Object returnData = evt.getReturnData();
                if(returnData instanceof String){
                    // 返回执行结果
                    RptSubmitResult rptSubmitResult = SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
                    OperationResult operationResult = SerializationUtils.fromJsonString(rptSubmitResult.getOpResult(), OperationResult.class);
                    this.getView().showOperationResult(operationResult);
                    if(operationResult.isSuccess()){
                        TreeNode leftFocusNode = getLeftFocusNode();
                        ReportSubmitRangeController.getInstance().orgCommitVisible(getView(),"tasktree",true,true,leftFocusNode);
                        ReportSubmitRangeController.getInstance().orgCommitEnable(getView(),true);
                    }
                    doRefresh();
                }
                return;
            }else if("batchcommit_notpromptconfirm".equals(key)){
                Object returnData = evt.getReturnData();
                if (returnData instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                    ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, getModelId(), getUserId());
                    String result = (String) returnDataMap.get("result");
                    if ("true".equals(result)) {
                        // The org selection is cleared and the submit type and metric check flag
                        // are set before the batch commit runs, because the command reads them.
                        getPageCache().remove("select_org");
                        getPageCache().put("submitType","batchCommit");
                        getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull",true);
                        getCommitPlugin("batch_commit").execute(this);
                    }
                }
            }
            // 展示设置
            else if ("btn_showsetting".equals(key)) {
                showSettingCallback(evt.getReturnData());
            }
            // 调整日志关闭动作
            else if ("closeAdjustRecord".equals(key)) {
                // The adjust record remark column is removed only when no adjust record page id
                // remains cached.
                if (getPageCache().get("adjustrecord_page_id")==null){
                    getReportProcessPlugin().removeRemarkCol("remarkAdjrecord",true);
                }
                return;
            }
            // 枚举成员多选
            else if (key.equals("enumSelectCloseCallBack")) {
                getReportProcessPlugin().closedCallBack(evt);
                return;
            }
            else if ("ReportCommitTaskCallBack".equals(key)) {
                // 报表提交任务后台回调
                ViewPluginTaskHelper.callBack(evt.getReturnData(), getView());
                // Clears the org ids cached for batch examine once the background commit task
                // reports back.
                getPageCache().remove("examineOrgIds");
                return;
            } else if ("ReportSaveTaskCallBack".equals(key)) {
                handleSaveTaskCallBack(evt);
                return;
            } else if ("ExamineCheckTaskCallBack".equals(key)) {
                // 审核检查任务后台回调
                ViewPluginTaskHelper.callBack(evt.getReturnData(), getView());
                // 重新打开报表主界面对主模板进行审批意见着色
                showInContainerDesigner(ShowType.InContainer, Lists.newArrayList(getCurrentReportProcessId()));
                return;
            }
        } finally {
            // The spread proxy is always ended here. Note that this call can create the report
            // plugin if none exists yet.
            if (getReportProcessPlugin()!= null) {
                getReportProcessPlugin().endSpreadProxy();
            }
        }

    }

    /**
     * 设置展示设置的回调
     * @param returnData
     */
    private void showSettingCallback(Object returnData) {
        // Each value of the returned map is replayed as a toolbar click on the report plugin; the
        // keys are ignored. Nothing happens when no report plugin is available.
        if (!(returnData instanceof Map)) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, String> map = (Map<String, String>) returnData;
        AbstractReportPlugin plugin = getReportProcessPlugin();
        if (plugin != null) {
            map.values().forEach(key -> plugin.itemClick(new ItemClickEvent(this, key, "")));
        }

    }

    private void doOrgCommit() {
        // Enables the non-empty metric check for this commit, and the page is refreshed
        // afterwards.
        getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull",true);

        new CommitCommandBGMTaskOrg("orgcommit").execute(this);

        doRefresh();
    }

    /**
     * 刷新左侧状态条
     */
    private void refreshStatusPanel() {
        // The status counts are built from the cached filter, so they follow the current filter
        // selection.
        TaskTreePanelDraw taskTreePanelDraw = new TaskTreePanelDraw(getModelId(),getUserRole(),getPageCache().get("filterCache"),getView());
        taskTreePanelDraw.refreshStatusPanel(); //将数据放到状态按钮上
    }

    /**
     * 刷新报表任务树
     */
    public void refreshTaskTree(boolean defaultFocus, boolean isClick) {
        // Rebuilds the task tree, caches its root and optionally clicks a default node. Both
        // defaultFocus and isClick must be true for a node to be clicked.
        TaskTreePanelDraw taskTreePanelDraw = new TaskTreePanelDraw(getModelId(),getUserRole(),getPageCache().get("filterCache"),getView());
        taskTreePanelDraw.build();
        TreeNode root = taskTreePanelDraw.getRoot();

        // Search state is cleared because it refers to the tree that was just replaced.
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam("tasktree","tasktree"));

        cacheLeftRoot(root); //左树根节点缓存

        // An empty tree hides the toolbar items and the right-hand panels, but only when isClick
        // is true.
        if ((root == null || root.getChildren() == null || root.getChildren().size() == 0 )&& isClick) {
            setItemvisible( false, enableToolbarItemList());//如果树上面没有数据，则原有工具栏操作按钮都不可见
            // 左树没有内容，右侧全部隐藏起来
            setItemvisible(false,"flexpanelap1","flexpanelap2","flexpanelap21","multrptpanel");
        }

        // The org commit button is reset to enabled and visible with no focused node. A later node
        // click can change it.
        ReportSubmitRangeController.getInstance().orgCommitEnable(getView(),true);
        ReportSubmitRangeController.getInstance().orgCommitVisible(getView(),"tasktree",true,true,null);

        TreeView tree = this.getControl("tasktree");
        if (defaultFocus && root != null && root.getChildren() != null && root.getChildren().size() > 0 && root.getChildren().get(0) != null && isClick) {// 按单据信息切换到指定的单据

            // The cached current node is cleared before the default node is clicked.
            getPageCache().put("current_node_id", null);
            // A page opened from an approval bill or the relation graph first tries the node named
            // by its custom params. If no node matches, it falls back to the first task package.
            if ( isApproveBill() || isFromRelationGraph()) {
                if (!clickTreeNodeByApprove(root, tree)) {
                    treeNodeClick(root, tree, root.getChildren().get(0));
                }
            } else {
                // The default is the first org under the first task package, or the package itself
                // when it has no first child.
                TreeNode taskPkgNode = root.getChildren().get(0); //任务包
                TreeNode defaultClickNode = taskPkgNode;
                if (taskPkgNode.getChildren().size() > 0 && taskPkgNode.getChildren().get(0) != null) {
                    defaultClickNode = taskPkgNode.getChildren().get(0);
                }
                treeNodeClick(root, tree, defaultClickNode);
            }
        }

        Object showType = this.getModel().getValue("showtype");
        // showtype "2" skips showTypeChange; any other non-null value applies it.
        if (showType != null && !"2".equals(showType.toString())) {
            this.showTypeChange(showType);
        }
    }

    private void treeNodeClick(TreeNode root,TreeView tree,TreeNode node) {
        // The node is focused through a base clone, and the click event is then raised by id.
        tree.focusNode(TreeNodeUtils.getBaseClone(node));
        tree.treeNodeClick(root.getId(), node.getId());
    }

    /**
     * Both orgid and taskListId must be String custom params, or nothing is clicked. Package ids
     * have two "_" parts with the task list id first. Org ids have three parts with the org id in
     * the middle. For example, package "123_x" matches taskListId "123", and org "a_456_b" matches
     * orgid "456". The first package node is always the one expanded.
     */
    private boolean clickTreeNodeByApprove(TreeNode root, TreeView tree) {
        Object orgid = getView().getFormShowParameter().getCustomParam("orgid");
        Object taskListId = getView().getFormShowParameter().getCustomParam("taskListId");


        if (orgid instanceof String && taskListId instanceof String) {
            List<TreeNode> children = root.getChildren(); // 任务包
            if (children != null && children.size() > 0) {
                for (TreeNode cln : children) {
                    String[] split = cln.getId().split("_");
                    if (split.length == 2 && StringUtil.equals(split[0], (String) taskListId)) {

                        for (TreeNode orgcln : cln.getChildren()) {
                            String[] strings = orgcln.getId().split("_");
                            if (strings.length == 3 && StringUtil.equals((String) orgid, strings[1])) {
                                tree.expand(root.getChildren().get(0).getId());
                                treeNodeClick(root, tree, orgcln);
                                return true;
                            }

                        }
                    }

                }
            }
        }
        return false;
    }

    public void refreshTaskTree() {
        // Refreshes with the default node focused and clicked.
        refreshTaskTree(true,true);
    }

    /**
     * 切换左侧split container
     * @param showLeftSplit
     */
    private void switchLeftSplitContainer(Boolean showLeftSplit) {
        SplitContainer splitcontainerap = this.getControl("splitcontainerap");
        // The flag is negated because hidePanel takes "hide": false hides the left panel.
        splitcontainerap.hidePanel(SplitDirection.left,!showLeftSplit);
    }

    /**
     * 左树切换
     * @param showLeftTree
     */
    @Override
    public void switchShowLeftPanel(boolean showLeftTree) {
        // Exactly one of the tree panel and the switch panel is visible at a time.
        getView().setVisible(true, showLeftTree ? "lefttreepanel" : "treepanelswitchpanelrpt");
        getView().setVisible(false, showLeftTree ? "treepanelswitchpanelrpt" : "lefttreepanel");
        switchLeftSplitContainer(showLeftTree);
    }

    /**
     * 根据缓存的节点重新触发树节点点击
     */
    private void fireClickNodeEvent() {
        // Uses the nodeId and parentNodeId cache keys, which are separate from current_node_id.
        String nodeId = getPageCache().get("nodeId");
        String parentNodeId = getPageCache().get("parentNodeId");
        TreeNodeEvent event = new TreeNodeEvent("", parentNodeId, nodeId);
        clickTreeNode(event);
    }

    /**
     * 重新加载当前树节点，触发树节点切换事件
     */
    @Override
    public void fireCurrTreeNodeClick() {
        // Does nothing when no current node is cached. The event carries an empty parent id.
        String nodeid = getPageCache().get("current_node_id");
        if (StringUtils.isNotEmpty(nodeid)) {
            TreeNodeEvent event = new TreeNodeEvent("", "", nodeid);
            clickTreeNode(event);
        }
    }

    @Override
    public QFilter setEntityFilter() {
        // Returns null, meaning no filter, unless both the current org and the current template
        // are cached. The filter is then restricted to the model. If the template yields org
        // numbers, it is further narrowed to the current org or those numbers. For example, org 10
        // with numbers {A, B} gives model = m and (id = 10 or number in {A, B}).
        Long current_org = IDUtils.toLong(getPageCache().get("current_org"));
        Long templateId = IDUtils.toLong(getPageCache().get("current_rpt"));
        Long processId = getProcessId();
        QFilter qFilter = null;
        if (IDUtils.isNotNull(current_org) && IDUtils.isNotNull(templateId)) {
            qFilter = new QFilter("model","=",getModelId());

            Set<String> tmplOrgs = TemplateModelHelper.parseOrgNumberRange(getModelId(), templateId, processId, ProcessTypeEnum.TASK);
            if (CollectionUtils.isNotEmpty(tmplOrgs)) {
                QFilter qFilter2 = new QFilter("id", "=", current_org)
                        .or(new QFilter("number", "in", tmplOrgs));
                qFilter = qFilter.and(qFilter2);
            }


        }
        return qFilter;
    }

    @Override
    public AbstractReportPlugin getReportProcessPlugin() {

        // The plugin is rebuilt when the current template type no longer matches it, so switching
        // report type never reuses the previous plugin.
        if(abstractReportPlugin == null || !matchPluginType(abstractReportPlugin)) {

            String type = getPageCache().get("current_rpt_type"); // 当前模板类型

            initReportPlugin(type);
        }
        return abstractReportPlugin;
    }

}
