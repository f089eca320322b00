package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.utils.BosUtils;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocal;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocalSmall;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener,
        AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, IRptMutexSupport,
        FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {

    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

    /**
     * 选中
     */
    public void selectRow() {
        // The selection across all pages is cached as a Base64-serialized set of process ids. When
        // nothing is cached, an empty set is used, so no row on this page matches.
        String totalSelect = this.getView().getPageCache().get("totalSelect");
        Set<Long> processIds = new HashSet<>(16);
        if (StringUtils.isNotEmpty(totalSelect)) {
            processIds = (Set) SerializationUtils.deSerializeFromBase64(totalSelect);
        }
        MyEntryGridControl control = (MyEntryGridControl) this.getControl("billlist_entity");
        int pageRow = control.getPageRow();
        int pageIndex = 0;
        String currentPageIndex = this.getPageCache().get("currentPageIndex");
        if (StringUtils.isNotEmpty(currentPageIndex)) {
            // The cached page index is 1-based and converted to 0-based here. With no cached
            // value, the first page is assumed.
            pageIndex = Integer.parseInt(currentPageIndex) - 1;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("billlist_entity");

        List<Integer> containIndex = new ArrayList<>(16);
        for (int j = 0; j < entryEntity.size(); j++) {
            DynamicObject dynamicObject = entryEntity.get(j);

            if (dynamicObject != null) {
                long processId = dynamicObject.getLong("process.id");
                if (processIds.contains(processId)) {
                    // This turns the row position on the page into an absolute grid row. For
                    // example, with the cached page "3", pageRow 20 and j 4, the row is 2*20+4 =
                    // 44.
                    containIndex.add(pageIndex * pageRow + j);
                }
            }
        }

        if(containIndex.size() > 0){
            int[] rows = new int[containIndex.size()];
            for (int i=0;i<containIndex.size();i++){
                rows[i] = containIndex.get(i);
            }
            // The first matched row becomes the focused row.
            control.selectRows(rows, rows[0]);
        }
        else{
            // If no row on this page is in the cached selection, any leftover selection state on
            // the grid is cleared.
            control.clearEntryState();
        }
    }

    private boolean reportPanelIsVisible() {
        return this.getView().getControl("multrptpanel") != null;
    }


    /**
     * 更新报表编报状态
     */
    private void updateReportStatus() {

        String processid = this.getPageCache().get("current_report_id");
        String orgViewId = this.getPageCache().get("CURRENT_ORG_VIEW");
        // Both cached ids are required, because each is parsed with Long.parseLong below and would
        // throw on an empty value.
        if (kd.bos.util.StringUtils.isEmpty(processid) || kd.bos.util.StringUtils.isEmpty(orgViewId)) {
            return;
        }

        // Read-only reports keep their stored status and tab state unchanged.
        if (isRptReadonly()) {
            return;
        }
        ApproveBillUtil.updateReportStatus(getModelId(),Long.parseLong(processid),Long.parseLong(orgViewId));
        updateReportTabStatus();
    }

    /**
     * 更新报表状态表头tab
     */
    protected void updateReportTabStatus(){
        this.getRptPluginCommonLogic().updateReportTabStatus();
    }

    /**
     * 是否执行审核调整
     *
     * @param isAudit
     */
    public void auditRefresh(boolean isAudit) {

        // An audit adjustment is refused while there are unsaved edits. Otherwise, or when this is
        // not an audit, the list is simply refreshed.
        if (isAudit && isModified()) {
            getView().showTipNotification(ResManager.loadKDString("执行审核调整前请先保存。",
                    "BgTaskExecutePlugin_75", "epm-eb-formplugin"));
            return;
        }

        clickRefresh();
    }

    protected boolean isModified() {
        try {
            // Pending adjust records are keyed by page id and report process id joined with "#".
            // Either spread edits or a non-empty adjust cache counts as modified.
            List<AdjustSaveDto> adjustRecordCache = AdjustRecordCacheHelper.getAdjustRecordCache(getView().getPageId() + "#" + getCurrentReportProcessId());
            return (this.getReportProcessPlugin() != null && this.getReportProcessPlugin().isModified()) ||
                    (adjustRecordCache != null && !adjustRecordCache.isEmpty());
        } catch (KDBizException e) {
            // A business exception from the cache lookup is shown to the user and treated as "not
            // modified".
            log.error(e);
            getView().showErrorNotification(e.getMessage());
            return false;
        }
    }

    private Long getVirtualReportProcess () {
        Long reportProcessId = getCurrentReportProcessId();
        // Without a report process plugin there is no spread manager, so the current process id is
        // returned unchanged.
        if(this.getReportProcessPlugin() != null) {
            IEbSpreadManager spreadManager = this.getReportProcessPlugin().getSpreadManager();
            RptProcessQInfo processQInfo = new RptProcessQInfo(getTemplateId(),getPeriodId(),getVersionId(),getDataTypeId(),getSchemeOrgViewId());
            reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, getApproveBillId(),spreadManager,processQInfo);
        }
        return reportProcessId;
    }

    private Boolean checkReportProcessStatus() {
        Long reportProcessId = getVirtualReportProcess();
        //回溯过来的不修改状态
        if (isFromHyperLink(getCurrentReportProcessId())) {
            return false;
        }
        // A process id of 0 skips the bill status lookup and counts as changeable.
        if (!reportProcessId.equals(0L)) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcessId, getApproveBillId());
            if (StringUtils.equals(approveBillStatus, "B") || StringUtils.equals(approveBillStatus, "E")) {
                return false;
            }
        }
        return true;
    }

    private Boolean checkReportProcessStatusAndApproveEdit() {
        Long reportProcess = getVirtualReportProcess();
        Long approveBillId = getApproveBillId();
        if (!reportProcess.equals(0L)) {
            String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcess, approveBillId);
            // An audited bill blocks editing outright. Bill status "B" is editable only when the
            // reject still has to be dealt with for this view's approve id.
            if (StringUtils.equals(approveBillStatus, ApproveBillStatus.AUDIT.getNumber())) {
                return false;
            }
            if (StringUtils.equals(approveBillStatus, "B")) {
                return ApproveUtils.getInstance().isNeedToDealReject(reportProcess, ApproveOptimization.getInstance().getApproveId(this.getView()));
            }
        }
        return true;
    }


    /**
     * 是否可以编辑报表
     *
     * @return
     */
    private boolean canSaveReport() {
        // A report locked by the mutex check is never saved, whatever its approval state.
        if("true".equals(this.getPageCache().get("lockedbymutex"))) {
            return false;
        }
        if (isFromRelationGraph() || isReadonly() || isRptReadonly()) {
            return false;
        } else {
            boolean isApproveBill = this.getRptPluginCommonLogic().isApproveBill();
            if (isApproveBill) {
                ApproveBillInfo approveBillInfo = getApproveBillInfo();
                RejectStatus processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(getProcessId(), approveBillInfo);
                // With no reject status for this process, only the current auditor may edit.
                if(null == processRejectStatus)
                    return currentUserIsAuditor();
                boolean approveEditNoLeaf = CommonUtils.approveEditNoLeafCell(getModelId());
                // Editing is allowed if the reject permits it, if the model allows editing
                // non-leaf cells, or if the bill is still in saved status.
                return processRejectStatus.getCanEdit() || approveEditNoLeaf || (approveBillInfo!=null&&ApproveBillStatus.SAVE.getNumber().equals(approveBillInfo.getBillStatus()));
            } else {
                return true;
            }
        }
    }

    private boolean currentUserIsAuditor() {
        return this.getRptPluginCommonLogic().currentUserIsAuditor();
    }

    protected void showConfirm(String msg, String callBackId) {
        getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    protected void showConfirmWithCancel(String msg, String callBackId) {
        getView().showConfirm(msg, MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener(callBackId, this));
    }

    private void clearFilterConditionValue() {
        initSearchValue();
    }

    /**
     * 搜索左侧树
     */
    private void searchTree(String text, String treeName, Map<String, TreeNode> treeNodesMap) {
        TreeView treeView = (TreeView) this.getControl(treeName);
        TreeNode root = this.getTreeNode(treeName);
        Map<String, Member> memberMap = buildOrgMemberMap();
        if (root != null) {
            //先按节点文本（名称）查找，找不到再按节点id（编码）查找
            List<TreeNode> hitNode = new ArrayList<>(16);
            // Matching is tried on node text first. Ids are searched only when no text matched.
            root.getTreeNodeListByText(hitNode, text, 999);
            SearchResult result = null;
            if (CollectionUtils.isEmpty(hitNode)) {
                searchTreeByNumber(root, hitNode, text);

            }
            if (hitNode.size() > 0) {
                result = new SearchResult(hitNode);
                // The first hit is focused. The SearchResult is cached below so later searches can
                // continue from it.
                TreeNode next = result.next(1);
                if (StringUtils.equals("templatecatalogtree", treeName))
                    cacheTemplateEntityId(next.getId());
                expandSearchTreeNode(treeView, root, treeName, next, treeNodesMap,memberMap);
                focusLeftTreeNode(treeView, next);
                this.searchRenderReportList();
                // The batch import button is shown and enabled only on the org tab.
                this.getView().setEnable(getCurrentTab().equals("orgtab"),"btn_batch_import_data");
                this.getView().setVisible(getCurrentTab().equals("orgtab"),"btn_batch_import_data");
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("未找到相关节点，请重新输入名称后重新搜索。", "TemplateUserPermPlugin_5","epm-eb-formplugin"));
            }
            // A null entry is stored when nothing matched, so no earlier search result stays
            // cached for this tree.
            this.getPageCache().put(treeName + "search_result", result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        }
    }


    private void searchTreeByNumber(TreeNode root, List<TreeNode> hitNode, String text) {
        // This is a substring match on the node id, checked before the children in a depth-first
        // walk, and the root itself can match.
        if (StringUtils.isNotBlank(root.getId()) && root.getId().contains(text)) {
            hitNode.add(root);
        }
        List<TreeNode> children = root.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                searchTreeByNumber(child, hitNode, text);
            }
        }
    }

    /**
     * 搜索左侧树时展开相对应的树
     *
     * @param treeView     树控件
     * @param rootNode     根节点
     * @param node         节点模型
     * @param treeNodesMap 搜索左侧树所得节点的缓存
     */
    private void expandSearchTreeNode(TreeView treeView, TreeNode rootNode,String treeName, TreeNode node, Map<String, TreeNode> treeNodesMap,Map<String, Member> memberMap) {
        if (node == null || treeView == null) {
            return;
        }
        // Recursion stops at a node without a parent id, which is the top of the tree.
        if (StringUtils.isEmpty(node.getParentid())) {
            return;
        }
        if (treeNodesMap == null) {
            return;
        }
        if (rootNode != null) {
            // The root is expanded only on the first call, because recursive calls pass null.
            treeView.expand(rootNode.getId());
        }
        node.getData();
        String cacheKey = node.getParentid();
        treeView.expand(node.getId());
        // The parent is looked up in the node cache by the node's parent id, and the walk
        // continues upward from it.
        TreeNode parentNode = treeNodesMap.get(cacheKey);
        if(parentNode!=null){
            treeView.expand(parentNode.getId());
            expandSearchTreeNode(treeView, null,treeName, parentNode, treeNodesMap,memberMap);
            return;
        }
        // The member-based fallback applies only to the org tree.
        if(!"orgtree".equals(treeName))
            return;
        String nodeId = node.getId();
        if(StringUtils.isBlank(nodeId)) return;
        Member entity =memberMap.get(nodeId);
        //缓存中找不到父节点时，改用组织成员的上级成员定位父节点
        Member parentMember = getOrgParentMember(entity,memberMap);
        // When the cached tree has no entry under the parent id, the parent member's number is
        // used as the cache key instead.
        if(parentMember!=null) parentNode = treeNodesMap.get(parentMember.getNumber());
        if(parentNode!=null){
            treeView.expand(parentNode.getId());
            expandSearchTreeNode(treeView, null,treeName, parentNode, treeNodesMap,memberMap);
        }

    }

    private void deleteEntryData() {
        MyEntryGridControl entryGridControl = (MyEntryGridControl) this.getControl("billlist_entity");
        entryGridControl.deleteEntryData();
    }

    private void renderList( boolean userSmallCache) {
        // Model changes stay inside beginInit/endInit, and every exit path, including the empty
        // one, calls endInit.
        getModel().beginInit();
        deleteEntryData();
        MyEntryGridControl entryGridControl = (MyEntryGridControl)this.getControl("billlist_entity");
        // Rendering always restarts at page 1.
        entryGridControl.getEntryState().setCurrentPageIndex(1);
        int pageRow = BosUtils.getUserConfigPageRowsInt(entryGridControl);
        List<Long> reportProcessIdList = initReportProcessList(1, pageRow, userSmallCache);
        int rowCount = getReportPreparationListLocalSmall().getTotalRowCount();
        int pageSize = reportProcessIdList.size();
        if (pageSize == 0) {
            // With no processes on the page, the grid is set to zero rows so stale paging does not
            // remain.
            entryGridControl.setEntryPageInfo(pageRow, 0, 0);
            getModel().endInit();
            getView().updateView("billlist_entity");
            return;
        }
        Set<Long> ids = new HashSet<>(reportProcessIdList);
        List<DynamicObject> reportProcessDynamicList = entryGridControl.getReportProcessDynamicList(ids);
        // Page info is cleared before rendering. The real total row count is set only after the
        // rows are rendered.
        entryGridControl.setEntryPageInfo(pageRow, 0, 0);
        Map<String, Set<Integer>> map = new HashMap<>(16);
        int i=0;
        entryGridControl.renderEntryByPage(reportProcessDynamicList);
        for(DynamicObject processObj : reportProcessDynamicList){
            String statusStr = processObj.getString("status");
            // The map collects, for each status value, the row indices within this page. A new set
            // is stored the first time a status is seen.
            Set<Integer> statusSet = map.getOrDefault(statusStr, new HashSet<>(16));
            if(statusSet.isEmpty()){
                map.put(statusStr,statusSet);
            }
            statusSet.add(i);
            i++;
        }
        entryGridControl.setEntryPageInfo(pageRow, rowCount, 0);
        setStateColor(map);
        getModel().endInit();
        getModel().updateCache();
        getView().updateView("billlist_entity");
        // After a render, the first row is selected.
        entryGridControl.selectRow(0);
    }

    private void setStateColor(Map<String,Set<Integer>> map) {
        if(map == null || map.isEmpty()){
            return;
        }
        Set<Map.Entry<String, Set<Integer>>> entries = map.entrySet();
        List<CellStyle> styleList = new ArrayList<>(16);
        for(Map.Entry<String, Set<Integer>>  set:entries){
            String key = set.getKey();
            final String[] color = new String[1];
            // Unprepared and incomplete rows share the first colour, completed rows use the
            // second, and every other status uses the third.
            if(BgTaskStateEnum.UNPREPARED.getNumber().equals(key) || BgTaskStateEnum.INCOMPLETE.getNumber().equals(key)){
                color[0] = BgConstant.COLOR[0];
            }else if(BgTaskStateEnum.COMPLETED.getNumber().equals(key)){
                color[0] = BgConstant.COLOR[1];
            }else{
                color[0] = BgConstant.COLOR[2];
            }
            Set<Integer> rowSet = set.getValue();
            rowSet.forEach((it)->{
                CellStyle style = new CellStyle();
                style.setFieldKey("status");
                style.setRow(it);
                style.setForeColor(color[0]);
                styleList.add(style);
            });

        }
        EntryGrid entryGrid = (EntryGrid)getView().getControl("billlist_entity");
        entryGrid.setCellStyle(styleList);

    }

    private IFormView formView;
    private IDataModel dataModel;
    private IPageCache pageCache;

    /**
     * 需要缓存的一些变量
     */
    protected ReportPreparationListLocal reportPreparationListLocal;
    private ReportPreparationListLocalSmall reportPreparationListLocalSmall;

    private Map<Long, Integer> orgIdSeqOfDeep = null;
    private Map<String, Integer> orgNumberSeqOfDeep = null;
    public Map<Long, Integer> getOrgSeqOfDeep(){
        // The maps are built lazily once and reused for the lifetime of this plugin instance.
        if(orgIdSeqOfDeep != null)
            return orgIdSeqOfDeep;
        buildOrgSeqOfDeep();
        return orgIdSeqOfDeep;
    }

    private Map<String, Integer> getOrgNumberSeqOfDeep(){
        if(orgNumberSeqOfDeep != null)
            return orgNumberSeqOfDeep;
        buildOrgSeqOfDeep();
        return orgNumberSeqOfDeep;
    }

    private void buildOrgSeqOfDeep(){
        // Both maps are assigned before the model cache check. A missing cache therefore leaves
        // them empty, and the lazy getters do not rebuild them.
        orgIdSeqOfDeep = new HashMap<>(16);
        orgNumberSeqOfDeep = new HashMap<>(16);
        IModelCacheHelper modelCache = getModelCacheHelper();
        if(modelCache == null)
            return;
        List<Member> memberSort = modelCache.getMemberSort(SysDimensionEnum.Entity.getNumber(),
                (Long) getOrgViewId(), SysDimensionEnum.Entity.getNumber(), kd.epm.eb.common.enums.RangeEnum.ALL_EXCLUDE.getIndex());
        if (CollectionUtils.isNotEmpty(memberSort)) {
            for(int i = 0; i< memberSort.size(); i++){
                Member member = memberSort.get(i);
                // A member's sequence number is its position in the sorted entity member list,
                // excluding the view root per ALL_EXCLUDE. For example, the third member maps to
                // 2.
                orgIdSeqOfDeep.put(member.getId(), i);
                orgNumberSeqOfDeep.put(member.getNumber(), i);
            }
        }

    }

    private Map<Long, String> buildTemplateIdNumberMap(Set<Long> reportProcessIds){
        Map<Long,String> templateIdNumberMap = new HashMap<>(16);
        // Null or empty input yields an empty map without reading the grid.
        if(CollectionUtils.isEmpty(reportProcessIds))
            return templateIdNumberMap;
        MyEntryGridControl entryGridControl = (MyEntryGridControl) this.getControl("billlist_entity");
        List<DynamicObject> reportProcessDynamicList = entryGridControl.getReportProcessDynamicList(reportProcessIds);
        for(DynamicObject value : reportProcessDynamicList){
            // Processes that share a template collapse into one entry. The last process read wins.
            templateIdNumberMap.put(value.getLong("template.id"),value.getString("template.number"));
        }
        return templateIdNumberMap;
    }

    private void getAllChildren(TreeNode rootNode, List<TreeNode> allChildren) {
        if (rootNode == null ||  CollectionUtils.isEmpty(rootNode.getChildren())) {
            return;
        }
        List<TreeNode> children = rootNode.getChildren();
        // The root itself is not added. Each node's direct children are added together before
        // their descendants.
        allChildren.addAll(children);
        for (TreeNode child : children) {
            getAllChildren(child, allChildren);
        }
    }

}
