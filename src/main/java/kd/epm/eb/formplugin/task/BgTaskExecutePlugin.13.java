package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approveBill.ApproveBillServiceHelper;
import kd.epm.eb.business.approveBill.CommitCheck;
import kd.epm.eb.business.userselect.TaskExecuteUserSelect;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.SaveCommand;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * List page for executing budget tasks. It combines the task tree, report tabs, status tabs and
 * approval actions, and routes message-box answers to the right follow-up by callback id.
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener,
    EBPermission, BgTaskExecuteConstant,HyperLinkClickListener, IBgTaskExecutePlugin,IRptMutexSupport,
        EntryGridBindDataListener,FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport, IBaseEntryGridListPage,
        TreeNodeQueryListener, ITreeSearchVirtual {


    private RptPluginCommonLogic rptPluginCommonLogic = null;
    /**
     * 当前模型
     */
    private Long modelId = 0L;


    private TreeNode cacheLeftRoot = null;



    /**
     * Dispatches every confirm dialog by callback id. The finally block ends the spread proxy even
     * when a branch returns early.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        try {
            String callBackId = e.getCallBackId();
            if ("exit".equals(callBackId)) {
                // Yes with unsaved, savable data asks once more under "confirmexit". That answer
                // comes back through the save branch below.
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    if(isModified() && canSaveReport()){
                        showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？",
                                "ReportBySchemePlugin_1", "epm-eb-formplugin",
                                new Object[0]), "confirmexit");
                    }else {
                        clearAjdustCache();
                        this.getView().close();
                    }
                }
            }else if ("treeNodeClickCallback".equals(callBackId) || "btncloseCallback".equals(callBackId)
                    || "confirmexit".equals(callBackId) || "saveTipCallback".equals(callBackId) || "tabclose".equals(callBackId)
                    || "rptclose".equals(callBackId) || "saveAdjustActionId".equals(callBackId)) {
                if (e.getResult().equals(MessageBoxResult.Yes)){
                    // A disabled task blocks the save and every follow-up. The return also skips
                    // the adjust-record, repeatConfirmAction and report-plugin steps at the end.
                    if (BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(getPageCache().get("current_task")))) {
                        getView().showErrorNotification(ResManager.loadKDString("该任务未启用，无法进行操作。",
                                "BgTaskExecutePlugin_23", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
                    if (reportProcessPlugin instanceof FixReportProcess) {
                        //缓存确认动作，供动态报表保存后继续执行
                        ((FixReportProcess) reportProcessPlugin).setRepeatConfirmAction(callBackId);
                        ((FixReportProcess) reportProcessPlugin).setNeedCheckRepeatAndComplete(true);
                    }
                    // The page-cache flag is reset before saving so the save runs with
                    // "callbackflag" set to "false".
                    getView().getPageCache().put("callbackflag", "false");
                    // Nothing after this runs unless the save succeeds. "btncloseCallback" and
                    // "confirmexit" fall to the last branch, so status is updated before the view
                    // closes.
                    boolean saveSuccess = getReportProcessPlugin().saveReportData();
                    if(saveSuccess) {
                        if ("treeNodeClickCallback".equals(callBackId)) {
                            treeNodeConfirm();
                        } else if ("saveTipCallback".equals(callBackId)) {
                            // After a save prompted by commit, the commit continues.
                            handleCommit("commit");
                        } else if ("rptclose".equals(callBackId)) {
                            rptCloseConfirm();
                        } else if ("tabclose".equals(callBackId)) {
                            tabCloseConfirm();
                        } else if (!"saveAdjustActionId".equals(callBackId)) {
                            updateReportStatus();
                            this.getView().close();
                        }
                    }
                } else if (e.getResult().equals(MessageBoxResult.No)) {
                    // Clearing the modified flag first lets the actions below proceed without
                    // asking again. For example, clickRefresh would otherwise refuse to refresh.
                    if (isModified()) {
                        getReportProcessPlugin().setModified(false);
                    }
                    if ("treeNodeClickCallback".equals(callBackId)) {
                        fireClickNodeEvent();
                    } else if ("saveTipCallback".equals(callBackId)) {
                        clickRefresh();
                    } else if ("rptclose".equals(callBackId)) {
                        rptCloseConfirm();
                    } else if ("tabclose".equals(callBackId)) {
                        tabCloseConfirm();
                    } else {
                        this.getView().close();
                    }
                } else {
                    // Cancel leaves the page as it was. Only a pending tree-node switch needs the
                    // current status tab focused again.
                    if("treeNodeClickCallback".equals(callBackId)) {
                        //取消时重新聚焦当前状态页签
                        RptPluginCommonLogic rptPluginCommonLogic = getRptPluginCommonLogic();
                        rptPluginCommonLogic.focusStatusTab(getStatusTabControlKey(), getPageCache().get("current_node_id"));
                        rptPluginCommonLogic.statusTabSelected(getStatusTabControlKey(), getPageCache().get("current_node_id"));
                    }
                }
            }else if ("callback_delete_attachement".equals(callBackId) || "callback_delete_cell_attachement".equals(callBackId)) {
                //删除附件
                RptPluginCommonLogic.getInstance(this).confirmCallBack(e);
            }else if("orgcommit".equals(callBackId) ){//提前提交
                if (e.getResult().equals(MessageBoxResult.Yes)){
                    doOrgCommit();
                }
                // Returns before the adjust-record, repeat-action and report-plugin steps. The
                // finally block still runs.
                return;
            }else if ("sortInfoConfirm".equals(callBackId)) {
                // Yes saves through SaveCommand, flagged as coming from an item click. Any other
                // answer commits without saving.
                if (MessageBoxResult.Yes == e.getResult()) {
                    //点了确定则保存
                    getView().getPageCache().put("isFromItemClickSave", "true");
                    new SaveCommand().execute(this);
                } else {
                    handleCommit("commit");
                }
            } else if ("unauditReport".equals(callBackId)) {
                // Each check below returns before anything is changed. The report is only
                // unaudited once all of them pass.
                if (e.getResult().equals(MessageBoxResult.Yes)) {//反审核
                    Long reportId = getCurrentReportProcessId();
                    Long approveBillId = ApproveOptimization.getInstance().getApproveId(getView());
                    //0 检查上级签批流程状态
                    boolean canOperation = new CommitCheck().checkCurrentSchemeOrTaskEntityReeportCanOperationByTaskOrSchemeAssign(getTaskListId(),
                            null, false, getCurrentOrgId());
                    if (!canOperation) {
                        getView().showTipNotification(ResManager.loadKDString("上级组织已经提交，不允许撤销或反审核。", "ApproveOptimization_41",
                                "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    //1、组织本级签批中心的签批状态
                    Set<Long> reportIds = new HashSet<>(1);
                    reportIds.add(reportId);
                    boolean hasHandledBillsForParentOrg = ApproveBillServiceHelper.hasHandledBillsForParentOrg(reportIds, getModelId(), getOrgViewId());
                    if (hasHandledBillsForParentOrg) {
                        getView().showTipNotification(ResManager.loadKDString("上级组织已经提交或已审核，不允许反审核。", "ApproveOptimization_43",
                                "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    //2.审批流中，仅允许流程未发起情况，或者不存在下一级子流程才允许操作
                    boolean existBill = QueryServiceHelper.exists("eb_approvebill", approveBillId);
                    // Without an approval bill, only the local report records are unaudited.
                    if(!existBill){//工作流可能已删除
                        //反审核本地单据
                        ApproveBillServiceHelper.unauditReportsForLocal(reportIds);
                    } else {//工作流还存在
                        Set<Long> approveBillIds = new HashSet<>(1);
                        approveBillIds.add(approveBillId);
                        //如果流程已经存在子流程则不允许继续操作
                        if (ApproveBillServiceHelper.hasSubBills(approveBillIds)) {
                            getView().showTipNotification(ResManager.loadKDString("归口子单或驳回审批单不允许执行该操作。",
                                    "ApproveOptimization_42", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                        //工作流末级审批，删除本地审批单，并关闭当前审批流程实例流程
                        ApproveBillServiceHelper.unauditReportsForWF(approveBillIds, reportIds);
                    }
                    // The success message is followed by closing the report's tab and writing the
                    // log entry with the report id.
                    getView().showSuccessNotification(ResManager.loadKDString("反审核成功", "ReportPreparationListPlugin_51",
                            "epm-eb-formplugin", new Object[0]));
                    //关闭当前打开报表
                    String tabKey = getView().getPageCache().get("current_node_id");
                    closeTab(tabKey);
                    //记录日志
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("报表反审核", "ReportPreparationListPlugin_60", "epm-eb-formplugin");
                    MultiLangEnumBridge opDesc = new MultiLangEnumBridge("报表%1$s反审核成功", "ReportPreparationListPlugin_56", "epm-eb-formplugin");
                    writeLog("unauditReport", "", opName, opDesc, new String[] {reportId.toString()});
                }
            }
            // Runs for any answer to this dialog, after the save branch above.
            if ("saveAdjustActionId".equals(callBackId)) {
                AdjustRecordHelper.adjudtRecord(this, getReportProcessPlugin(),
                        AdjustRecordPlugin.PageModel.ADJRECORD.getCode(), false);
            }
            // Reached by every callback that did not return early. The cached repeat action runs
            // before the report plugin sees the event.
            repeatConfirmAction(e);
            getReportProcessPlugin().confirmCallBack(e);
        }finally {
            if(getReportProcessPlugin() != null){
                getReportProcessPlugin().endSpreadProxy();
            }
        }
    }

    /**
     * Replays a tab event stored serialized under "eventMap" as key, eventName and eventArgs. With
     * no cached event, nothing happens.
     */
    private void tabCloseConfirm() {
        String eventMap = getPageCache().get("eventMap");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(eventMap)) {
            Map<String, String> eventArgs = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(eventMap);
            CustomEventArgs customEventArgs = new CustomEventArgs(getView(), eventArgs.get("key"), eventArgs.get("eventName"), eventArgs.get("eventArgs"));
            getRptPluginCommonLogic().tabCustomEvent(customEventArgs);
        }
    }

    //  按缓存的确认动作继续执行重复确认后的操作
    private void repeatConfirmAction(MessageBoxClosedEvent e) {
        // The action name comes from the dialog's custom value, which is where a cached confirm
        // action is read back.
        String repeatConfirmAction = e.getCustomVaule();
        MessageBoxResult messageBoxResult = e.getResult();
        // True only for Cancel. Yes and No both continue the cached action.
        boolean result = messageBoxResult.getValue() == MessageBoxResult.Cancel.getValue();
        if (StringUtils.isNotEmpty(repeatConfirmAction)) {
            switch (repeatConfirmAction) {
                case "treeNodeClickCallback" :
                    if(!result){
                        treeNodeConfirm();
                    }else{
                        //取消时重新聚焦当前状态页签
                        RptPluginCommonLogic rptPluginCommonLogic = getRptPluginCommonLogic();
                        rptPluginCommonLogic.focusStatusTab(getStatusTabControlKey(), getPageCache().get("current_node_id"));
                        rptPluginCommonLogic.statusTabSelected(getStatusTabControlKey(), getPageCache().get("current_node_id"));
                    }
                    break;
                case "saveTipCallback" :
                    if(!result){
                        // Marked unmodified before continuing so the next step does not raise the
                        // save prompt again.
                        getReportProcessPlugin().setModified(false);
                        handleCommit("commit");
                    }
                    break;
                case "rptclose" :
                    if(!result){
                        getReportProcessPlugin().setModified(false);
                        rptCloseConfirm();
                    }
                    break;
                case "tabclose" :
                    if(!result){
                        getReportProcessPlugin().setModified(false);
                        tabCloseConfirm();
                    }
                    break;
                case "btncloseCallback":
                case "confirmexit":
                    if(!result){
                        updateReportStatus();
                        this.getView().close();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The current report's status is updated before switching. A pending tab key switches the tab
     * directly, then the node click fires.
     */
    private void treeNodeConfirm(){
        updateReportStatus();//更新报表状态
        //获取缓存 待切换的tab的key
        String pendingSwitchTabKey = getPageCache().get("pendingSwitchTabKey");
        if(StringUtils.isNotEmpty(pendingSwitchTabKey)){
            //直接切换报表
            getRptPluginCommonLogic().getTabManager().setSelectTabInfo(pendingSwitchTabKey);
            updateReportTabStatus();
        }
        fireClickNodeEvent();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read.
        Object ob = e.getChangeSet()[0].getNewValue();//新值
        Object obOld = e.getChangeSet()[0].getOldValue();//旧值
        if (e.getProperty().getName().equals("model")) {//模型改变
            // A null new model means the selected model was disabled. The old model is then kept
            // and reselected.
            Long modelId = ob == null ? null : ((DynamicObject)ob).getLong("id");
            //为空说明当前选中的模型被禁用了
            if(IDUtils.isNull(modelId) && obOld != null) {
                //获取被禁用的那个模型id
                modelId = ((DynamicObject) obOld).getLong("id");
                //更新当前的模型
                setModelObject(obOld);
            }

            // modelId is still null here when both the new and old values are null.
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);

            //清除旧模型的用户选择
            if (obOld!=null) {
                Long oldModelId = ((DynamicObject) obOld).getLong("id");
                UserSelectUtils.clearUserSelectByModel(getView(), oldModelId);
            }
            //清除保留项以外的页面缓存
            Set<String> keys = new HashSet<>(16);
            // Every page-cache key not listed here is removed, including the status-tab keys added
            // next.
            Set<String> cacheToReserve = Sets.newHashSet(
                    "FormShowParameter",
                    "lockLeftTree",
                    "isPageDimsVisible",
                    "qFilters",
                    "isShowExamineReportList",
                    "filtercontainerap_cachedFilterValues");
            addStatusTabNeedReserveKey(cacheToReserve);
            // Keys are collected first and removed in a second pass, so removal does not touch the
            // set being iterated.
            getPageCache().getAll().keySet().forEach(key -> {
                if (!cacheToReserve.contains(key)) {
                    keys.add(key);
                }
            });
            keys.forEach(key -> getPageCache().remove(key));
            //隐藏多维度展开面板
            setItemvisible(false, "flexpanelap1", "flexpanelap2", "flexpanelap21", "multrptpanel");
            showExamineReportListPanel(isShowExamineReportList());
            cacheModelId(modelId);
            updateModelLables();

            // 切换模型，年和版本都重新查询过
            queryYear();
            // Setting values inside beginInit/endInit keeps the year and version branches of this
            // method from firing. updateView then shows the new values.
            getModel().beginInit();
            getModel().setValue("year", getOrCacheLastYearId(null));
            getModel().setValue("version", getOrCacheLastVersionIds(null));
            getModel().endInit();
            getView().updateView("year");
            getView().updateView("version");
            // 默认查询待编制状态数据
            statusNumberClick("notsubmittednum");
            ReportHelper.setLongNameNumDisVisible(modelId, getView());
            IBgTaskExecutePlugin.hideNoBgmdItem(getView(), modelId, getOnlyBgmd());
        } else if ("year".equals(e.getProperty().getName())) {
            ChangeData[] changeSet = e.getChangeSet();
            Object newValue = changeSet[0].getNewValue();
            Object oldValue = changeSet[0].getOldValue();
            // 切换年份时清空版本
            getModel().beginInit();
            // Inside init, so clearing the version does not trigger the version branch.
            getModel().setValue("version", null);// 年变化后，版本清空
            getModel().endInit();
            getView().updateView("version");
            // This setValue is outside init, so the year branch runs again with a non-null value.
            // That pass clears the cache and saves the selection.
            if (newValue == null) {
                //此场景是由于年被删除，没有年份可供选择场景，如:参数设置中删除年份，清空后点击本页面
                getModel().setValue("year", ((DynamicObject) oldValue).getLong("id"));
            } else {
                //切换年份，清除状态缓存，默认查询待编制状态数据
                getPageCache().remove("TASKTAB_MANAGER_CACHEKEY");
                statusNumberClick("notsubmittednum");
                //年度，版本，展示类型是强关联的，如果修改年份和这个人之前选的版本、展示类型明显不对
                saveUserSelect((DynamicObject) newValue, null, getModel().getValue("showtype"));
            }
        } else if ("version".equals(e.getProperty().getName())) {
            statusNumberClick("notsubmittednum");
            saveUserSelect((DynamicObject) getModel().getValue("year"), (DynamicObjectCollection) getModel().getValue("version"), getModel().getValue("showtype"));
        } else if (e.getProperty().getName().startsWith("filter_")) {
            //单据过滤条件发生变化
            //若清空单据过滤条件，则直接通过该条件判断出是否需要重刷报表
            if(ob == null || "".equals(ob)){
                RptPluginCommonLogic.getInstance(this).refreshReportByFilterValueReset(e.getProperty().getName());
            }
        } else if ("showtype".equals(e.getProperty().getName())){
            //树形控件展示类型切换
            ChangeData[] changeSet = e.getChangeSet();
            Object newValue = changeSet[0].getNewValue();
            showTypeChange(newValue);
            saveUserSelect((DynamicObject) getModel().getValue("year"), (DynamicObjectCollection) getModel().getValue("version"), newValue);
        }
        // Forwards only DynamicObject values whose id is not null, and only for F7 keys.
        if(ob instanceof DynamicObject){
            if (((DynamicObject) ob).getString("id") != null) {
                if (BgTaskExecuteHelper.isF7Key(e.getProperty().getName())){
                    RptPluginCommonLogic.getInstance(this).propertyChanged(e);
                }
            }
        }
    }

    /**
     * Nothing is saved without a year. Showtype and versions are set only when present.
     */
    private void saveUserSelect(final DynamicObject year,final DynamicObjectCollection version, Object showType){
        if(year == null){
            return;
        }
        TaskExecuteUserSelect userSelect = new TaskExecuteUserSelect();
        userSelect.setPeriodId(year.getLong("id"));
        if(showType != null){
            userSelect.setShowType(showType.toString());
        }
        if(CollectionUtils.isNotEmpty(version)){
            // LinkedHashSet keeps the selection order and drops repeated version ids.
            LinkedHashSet<Long> versionIds = new LinkedHashSet<>(version.size());
            version.forEach(v->versionIds.add(v.getLong("fbasedataid_id")));
            userSelect.setVersionIds(versionIds);
        }
        UserSelectUtils.saveWholeUserSelect(getView(),getModelId(),userSelect);
    }

    /**
     * Relabels the cached tree and redraws it. The focused node is read before the nodes are
     * deleted so it can be refocused.
     */
    private void showTypeChange(Object newValue){
        if(newValue==null){
            return;
        }
        TreeNode focusNode = getLeftFocusNode();
        TreeNode rootNode = getCacheLeftRoot();
        if(rootNode == null){
            //无缓存结构
            return;
        }
        doShowTypeChange(rootNode.getChildren(), String.valueOf(newValue));
        TreeSearchUtil.clearSearchPageCache(getPageCache(),new TreeSearchUtil.TreeSearchParam("tasktree","tasktree"));
        // Re-cached after relabelling so later reads of the cached root carry the new texts.
        cacheLeftRoot(rootNode);
        TreeView tree = (TreeView) getView().getControl("tasktree");
        tree.deleteAllNodes();
        rootNode.setIsOpened(true);
        tree.addNode(rootNode);
        tree.focusNode(focusNode);
    }

    private void doShowTypeChange(List<TreeNode> nodeList, String value){
        if(CollectionUtils.isEmpty(nodeList)){
            return;
        }
        nodeList.forEach(node->{
            // The last character of a node id is its type. An id ending in "2" is an organization
            // node.
            String nodeType = node.getId().substring(node.getId().length()-1);
            if("2".equals(nodeType)){
                //组织节点，进行处理
                if(node.getData()!=null && node.getData() instanceof Map){
                    Map<String, Object> dataMap = (Map<String, Object>) node.getData();
                    String orgName = Objects.toString(dataMap.get("ona"),"");
                    // Unknown show-type values leave the text unchanged.
                    if(ShowTypeEnum.NAME.getValue().equals(value)){
                        //单名称
                        node.setText(orgName);
                        return;
                    }
                    String showNumber = Objects.toString(dataMap.get("osn"),"");
                    if(ShowTypeEnum.NUMBER.getValue().equals(value)){
                        //单编码
                        node.setText(showNumber);
                    }else if(ShowTypeEnum.NUMNAME.getValue().equals(value)){
                        //编码和名称
                        node.setText(showNumber+" "+orgName);
                    }
                }
                // return inside forEach only skips to the next node. Children of an organization
                // node are never visited.
                return;
            }
            //组织节点下是任务
            if(CollectionUtils.isNotEmpty(node.getChildren())){
                // Non-organization nodes are recursed into so organization nodes at any depth are
                // relabelled.
                doShowTypeChange(node.getChildren(), value);
            }
        });
    }

    /**
     * 新增状态页签的缓存key到cacheToReserve
     * @param cacheToReserve
     */
    private void addStatusTabNeedReserveKey(Set<String> cacheToReserve) {
        // For control key K this gives "cache_initialize_K" and "cache_custom_tab_info_K".
        String statusTabInitializedCache = "cache_" + "initialize_" + getStatusTabControlKey();
        String statusTabInfoCache = "cache_" + "custom_tab_info_" + getStatusTabControlKey();
        cacheToReserve.add(statusTabInitializedCache);
        cacheToReserve.add(statusTabInfoCache);
    }

    @Override
    public void clickRefresh() {
        // Unsaved, savable changes block the refresh, because reloading would replace them.
        if(isModified() && canSaveReport()){
            getView().showErrorNotification(ResManager.loadKDString("请先保存再执行刷新。", "BgTaskExecutePlugin_31", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Goes through the REPORT_OPEN limiter before the report is reloaded.
        LimiterLock.acquireAndReleas("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.REPORT_OPEN);
        fireCurrTreeNodeClick();//更新报表
    }
}
