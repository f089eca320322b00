package kd.epm.eb.formplugin.task;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant,
        HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport, EntryGridBindDataListener,
        FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport, IBaseEntryGridListPage, TreeNodeQueryListener, ITreeSearchVirtual {
    protected AbstractReportPlugin abstractReportPlugin = null;
    private static final Log log1 = LogFactory.getLog(BgTaskExecutePlugin.class);
    private TabManager taskTabManager = null;

    private Long modelId = 0L;

    /**
     * 缓存左侧树根节点
     */
    private TreeNode cacheLeftRoot = null;


    /**
     * This returns false only when a report type is cached and the plugin is not the matching
     * class. A null plugin, no cached type, or any other type all count as a match.
     */
    private boolean matchPluginType(AbstractReportPlugin plugin) {
        String rpt_type = null;
        if (plugin != null && (rpt_type = getPageCache().get("current_rpt_type"))!=null){
            if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type))
                return plugin instanceof DynamicReportProcess;
            else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type))
                return plugin instanceof FixReportProcess;
            else
                return true;
        }else {
            return true;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

        // In admin mode the check decides the outcome, and no link is handled.
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())){
            return;
        }
        int rowIndex = evt.getRowIndex();
        String key = evt.getFieldName();
        switch (key) {
            case "ls_reportname":
                //报表名称
                Object processid = getModel().getValue("ls_taskprocessid", rowIndex);
                if (processid != null) {
                    //记录待提交数量 点击配置
                    cacheSubmitInfo(rowIndex);
                    // The submit info is cached before the report opens, so the opened page can
                    // read it.
                    openReportPage(processid.toString(),rowIndex);
                }
                break;
            case "ls_assigner":
                //填报人
                Object userId = getModel().getValue("ls_assignerid", rowIndex);
                if (userId != null) {
                    openUserPage(userId.toString());
                }
                break;
            case "ls_executablecount":
            case "ls_completedcount":
                List<QFilter> qFilters = new ArrayList<>(16);
                Object templateid = getModel().getValue("ls_reportid", rowIndex);
                Object taskId = getModel().getValue("ls_taskid", rowIndex);
                Object orgId = getModel().getValue("ls_orgid", rowIndex);
                //已完成数
                if ("ls_completedcount".equals(key)){
                    qFilters.add(new QFilter("state", "=", BgTaskStateEnum.COMPLETED.getNumber()));
                }
                //未完成数
                if ("ls_executablecount".equals(key)){
                    qFilters.add(new QFilter("state", "!=", BgTaskStateEnum.COMPLETED.getNumber()));
                }
                // The task cached on the page takes precedence over the row's task id. The row
                // value is used only when nothing is cached.
                if (getPageCache().get("current_task")!=null){
                    qFilters.add(new QFilter("task", "=", IDUtils.toLong(getPageCache().get("current_task"))));
                }else if (taskId!=null){
                    qFilters.add(new QFilter("task", "=", IDUtils.toLong(taskId)));
                }
                // A row whose org is 0 gets no org filter, so the count spans every org for the
                // task.
                if (!Objects.equals(orgId,0L)){
                    qFilters.add(new QFilter("org", "=", IDUtils.toLong(orgId)));
                }
                if (getPageCache().get("current_taskp")!=null){
                    qFilters.add(new QFilter("task.tasklist.id", "=", IDUtils.toLong(getPageCache().get("current_taskp"))));
                }
                if (templateid!=null){
                    qFilters.add(new QFilter("template.id", "=", IDUtils.toLong(templateid)));
                }
                // Supervisors see rows where they are the supervisor. Everyone else sees only rows
                // where they are an executor.
                if (isSupervisorView()){
                    qFilters.add(new QFilter("entryentity.supervisor", "=", getUserId()));
                }else {
                    qFilters.add(new QFilter("executors.fbasedataid_id", "=", getUserId()));
                }
                openSubmitDetailPage(qFilters);
                break;
            case "splitbills":

                RptPluginCommonLogic.getInstance(this).checkPerm("btn_viewcentralreport_l", getView().getFormShowParameter().getFormId());//检查权限

                // The process id is read from the focused entry row, not from the clicked
                // rowIndex.
                Long processId = (Long) this.getFocusEntryValue("entryentity", "reportprocess", "id");
                Long billId = ApproveUtils.getInstance().getProcessRefMainApproveBillId(processId);
                // With no main approve bill for the process there is nothing to open, so the
                // method returns without a message.
                if (billId == null || billId == 0){
                    return;
                }
                Map<Long,Long> approveMap = new HashMap<>(16);
                approveMap.put(processId,billId);
                CentralOptimization.getInstance().openCentralApproveList(this.getView(), getModelId(), approveMap,getPluginName(),true);
                break;
        }
    }

    /**
     * 清除虚拟穿透节点缓存
     */
    public void cleanVirtualReportProcess(){
        // The key is the current report id followed by "lastselect_" and the entity dimension
        // number. It must match the key used when the selection was stored.
        getPageCache().remove(getPageCache().get("current_report_id") + "lastselect_" + SysDimensionEnum.Entity.getNumber());
    }

    //打开报表页面
    public void openReportPage(String processid,int rowIndex) {
        TreeNode root = getCacheLeftRoot();
        if (root == null) {
            return;
        }
        String currNodeId = getCacheCurrentNodeID();
        if (currNodeId==null){
            log1.info("openReportPage-currNodeId-is-null");
            return;
        }
        // The limiter is passed through before the node lookup, so every open attempt that reaches
        // here counts against REPORT_OPEN.
        LimiterLock.acquireAndReleas("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.REPORT_OPEN);
        TreeNode currNode = getTreeNode(root,currNodeId);
        if (currNode==null){
            return;
        }
        // Type "3" node ids have the form "org_task_3", the same form built below. So segment 0 is
        // the org and segment 1 is the task. Type "2" carries only the org in segment 1. Any other
        // type except "1" reads both from its parent, which must be a type "3" node. Type "1"
        // leaves both null so they can come from the row.
        String type = getNodeType(currNodeId);
        String orgId = null;
        String taskId = null;
        if (!"1".equals(type)){
            if ("2".equals(type)){
                orgId = currNodeId.split("_")[1];
            }else if ("3".equals(type)){
                taskId = currNodeId.split("_")[1];
                orgId = currNodeId.split("_")[0];
            }else {
                taskId = currNode.getParentid().split("_")[1];
                orgId = currNode.getParentid().split("_")[0];
            }
        }

        // The row fallback for org and task, and the lazy child load, run only for a real row. A
        // negative index relies on the node ids alone.
        if(rowIndex>=0) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", rowIndex);
            if (entryRowEntity != null) {
                if (orgId == null) {
                    orgId = entryRowEntity.getString("ls_orgid");
                }

                if (taskId == null) {
                    taskId = entryRowEntity.getString("ls_taskid");
                }
            }
            if (orgId == null) {
                log1.info("openReportPage-orgId-is-null");
                return;
            }

            if (taskId == null) {
                log1.info("openReportPage-taskId-is-null");
                return;
            }
            currNode = root.getTreeNode(orgId + "_" + taskId + "_3");
            if (currNode==null){
                log1.info("openReportPage-currNode-is-null: " +orgId+ "_" + taskId + "_3");
                getView().showTipNotification(ResManager.loadKDString("请先选中左侧下级节点。", "BgTaskExecutePlugin_114", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Children are loaded only when the list exists but is empty. The root is cached again
            // so that the search below and later requests see the loaded nodes.
            if (currNode.getChildren()!=null  && currNode.getChildren().isEmpty()) {//没有子节点时候,查询子节点
                queryTreeNodeChild(root, Lists.newArrayList(currNode), false);
                cacheLeftRoot(root);
            }
        }
        List<TreeNode> allnodes = TreeSearchUtil.getNodeList(root);

        // This is a substring test on the string form of "pia", not an equality test. When several
        // nodes match, the first one wins unless the central-bill rule below picks another.
        List<TreeNode> nodes = allnodes.stream().filter(e -> {
            if (e.getData()!=null && e.getData() instanceof Map){
                Map dataMap = (Map) e.getData();
                return dataMap.containsKey("pia") && (dataMap.get("pia").toString().contains(processid));
            }
            return false;
        }).collect(Collectors.toList());


        if (!nodes.isEmpty()){
            cleanVirtualReportProcess();
            // This is written before the programmatic treeNodeClick below, so the click handler
            // reads "false".
            getPageCache().put("needCheckSelect", "false");
            TreeView tree = this.getControl("tasktree");
            TreeNode treeNode = nodes.get(0);
            TreeNode baseClone = TreeNodeUtils.getBaseClone(treeNode);
            // For a central bill, the node whose CENTRAL_BILL value equals the current approve
            // bill id (as a string) is preferred. Otherwise the first match is kept.
            if (isCentralBill()){
                Optional<TreeNode> isreleation = nodes.stream().filter(x ->  ((Map)x.getData()).get(CentralOptimization.CENTRAL_BILL).equals(getApproveBillId()+"")).findFirst();
                if(isreleation.isPresent()){
                    treeNode = isreleation.get();
                    baseClone = TreeNodeUtils.getBaseClone(isreleation.get());
                }
            }

            // The tree is focused through a base clone, but the click uses the real node id from
            // the cached root.
            tree.focusNode(baseClone);
            tree.treeNodeClick(root.getId(),treeNode.getId());
        }else {
            getView().showTipNotification(ResManager.loadKDString("数据已变更，请重新进入页面。", "BgTaskExecutePlugin_92", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void showModelForm() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));
        // The model control's own filters are kept, then narrowed to models that have tasks.
        List<QFilter> qFilterList = ((BasedataEdit) getControl(getModelSign())).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        qFilterList.add(new QFilter("id", "in", this.getModelIdsByTasks(null)));
        //这个自定义参数是为了不需要额外加默认的过滤条件qfilter
        if(listShowParameter.getCustomParams()!=null){
            listShowParameter.getCustomParams().put("noNeedDefaultQFilter","true");
        }

        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

    protected void showConfirm(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    protected void showConfirmWithCancel(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener(callBackId, this));
    }

    public String getSpreadKey() {
        return "report";
    }

    public String getModelSign() {
        return "model";
    }

    public boolean isReportNode() {
        return getPageCache().get("current_rpt") != null;
    }


    /**
     * A KDBizException is shown to the user, and the report is then treated as unmodified.
     */
    protected boolean isModified() {
        if (isReportNode()) {//报表节点修改
            try {
                AbstractReportPlugin abstractReportPlugin = this.getReportProcessPlugin();
                if (abstractReportPlugin==null){
                    return false;
                }
                return abstractReportPlugin.isModified();
            } catch (KDBizException e) {
                this.getView().showErrorNotification(e.getMessage());
            }
        }
        return false;
    }


    /**
     * The instance is built lazily from the field, then from the page cache, then as a new one.
     * Changes survive to the next request only after cacheTaskTabManager writes it back.
     */
    public TabManager getTaskTabManager() {
        if (taskTabManager != null) return taskTabManager;
        String str = this.getPageCache().get("TASKTAB_MANAGER_CACHEKEY");
        if (StringUtils.isNotEmpty(str)) {
            taskTabManager = (TabManager) ObjectSerialUtil.deSerializedBytes(str);
        } else {
            taskTabManager = new TabManager();
        }
        return taskTabManager;
    }

    protected void cacheTaskTabManager() {
        if (taskTabManager != null) {
            this.getPageCache().put("TASKTAB_MANAGER_CACHEKEY", ObjectSerialUtil.toByteSerialized(taskTabManager));
        }
    }

    /**
     * 获取当前左侧选中节点
     */
    private  String getCacheCurrentNodeID(){
        return  getPageCache().get("current_node_id");
    }

    private boolean isClickedTheSameNode(TreeNodeEvent evt) {
        return evt.getNodeId().toString().equals(getCacheCurrentNodeID());
    }

    /**
     * "pendingnum" caches states "0,7" and "submitnum" caches "3,5". Any other value leaves the
     * cached state untouched. Every exception, including a null showtype, is rethrown as
     * KDBizException with the same message.
     */
    private void setStatus(Object showtype) {
        try {
            String status = showtype.toString();
            if ("pendingnum".equals(status)) {//待提交
                getPageCache().put("state", "0,7");
                statusNumberClick("notsubmittednum");
            } else if ("submitnum".equals(status)) {//已提交
                getPageCache().put("state", "3,5");
                statusNumberClick("submittednum");
            } else {//全部
                statusNumberClick("allnum");
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }


    private Long getReportProcessId() {
        return IDUtils.toLong(getPageCache().get("current_report_id"));
    }

    /**
     * With callback data, the Base64 map supplies the members key and remark directly. Without it,
     * the newest cell attachment is reread, and its tag is cleared only if it has no remark and no
     * attachments.
     */
    private void setCellTag(Object backData) {
        if (backData != null) {
            Map<String,Object> data = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) backData);
            String memberskey = (String) data.get("memberskey");
            String remark = (String) data.get("remark");
            if (!StringUtils.isEmpty(memberskey)) {
                this.getReportProcessPlugin().refreCellTags(memberskey, remark, true);
            }
        } else {
            //获取刷新
            String memberskey = getPageCache().get("memberskey");
            if (StringUtils.isNotEmpty(memberskey)) {
                Long reportProcessId = getReportProcessId();
                if (notEmpty(reportProcessId)) {
                    Long modelId = getModelId();
                    QFilter filter = new QFilter("modelid", "=", modelId);
                    filter.and(new QFilter("reportprocess", "=", reportProcessId));
                    filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
                    // Only the single most recently modified cell attachment of this model and
                    // process is fetched. It is used only if its members key equals the cached
                    // one.
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("", "eb_reportattachment", "id,memberskey,remark,attachmentcount", filter.toArray(), "modifytime desc", 1);
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                        Iterator<DynamicObject> iterator = dynamicObjects.stream().filter(e -> e.getString("memberskey")!=null && e.getString("memberskey").equals(memberskey)).iterator();
                        while (iterator.hasNext()) {
                            DynamicObject next = iterator.next();
                            String remark = next.getString("remark");
                            int attachmentcount = next.getInt("attachmentcount");
                            String memberskey1 = next.getString("memberskey");
                            if (StringUtils.isEmpty(remark) && attachmentcount==0) {
                                this.getReportProcessPlugin().refreCellTags(memberskey1, "",false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This has a side effect: the first time the approveBill parameter is seen, "isApproveBill" is
     * set to "1" in the page cache, and nothing here removes it.
     */
    private boolean isApproveBill(){
        boolean flag = false;
        String idstr = (String)this.getView().getFormShowParameter().getCustomParam("approveBill");
        if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(idstr)){//审批单
            flag = true;

            getPageCache().put("isApproveBill","1");
        }
        return flag;
    }

    private boolean isFromRelationGraph(){
        String idstr = (String)this.getView().getFormShowParameter().getCustomParam("relationGraph");
        if(StringUtils.isNotEmpty(idstr)){
            return true;
        }
        return false;
    }


    /**
     * The marker is kept per process id, so each report opened by hyperlink is tracked separately.
     */
    private boolean isFromHyperLink(Long processId){
        String s = getPageCache().get("openByHyperLink_" + processId);
        if (StringUtils.isNotEmpty(s)){
            return true;
        }
        return false;
    }

    /**
     * A bill counts as in process only when the approveBill parameter is present and the bill's
     * status is not SAVE. Missing bill info means false.
     */
    private boolean isInProcessApproveBill(){
        String param = (String) getCustomFormParam("approveBill");
        if(notEmpty(param)) {
            ApproveBillInfo approveBillInfo = getApproveBillInfo();
            if(approveBillInfo!=null){
                return !ApproveBillStatus.SAVE.getNumber().equals(approveBillInfo.getBillStatus());
            }
        }
        return false;
    }

    /**
     * A central bill answers with its own status. Otherwise the bill is found by the process's
     * template, entity, version, data type and period. If the process or the bill is not found,
     * the "billstatus" form parameter is returned.
     */
    private String getBillStatus(){
        ApproveBillInfo approveBillInfo = getApproveBillInfo();
        if(approveBillInfo != null && approveBillInfo.isCentralBill()){
            return approveBillInfo.getBillStatus();
        }
        Long reportProcessId = getReportProcessId();
        QFilter qFilter = new QFilter("id", "=", reportProcessId);
        DynamicObject reportprocess = QueryServiceHelper.queryOne("eb_reportprocess", "template,entity,version,datatype,period", qFilter.toArray());
        if (reportprocess==null){
            return (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
        }
        QFilter approveBillQFilter = new QFilter("entryentity.tempid", "=", reportprocess.getLong("template"));
        approveBillQFilter.and("eborgid", "=", reportprocess.getLong("entity"));
        approveBillQFilter.and(new QFilter("dim_version", "=", reportprocess.getLong("version")));
        approveBillQFilter.and(new QFilter("dim_datatype", "=", reportprocess.getLong("datatype")));
        approveBillQFilter.and(new QFilter("dim_period", "=", reportprocess.getLong("period")));
        DynamicObject approvebill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", approveBillQFilter.toArray());
        if (approvebill != null) {
            return approvebill.getString("billstatus");
        }else {
            return (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
        }
    }
}
