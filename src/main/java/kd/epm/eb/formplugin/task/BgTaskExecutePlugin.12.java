package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.compress.object.node.Node2Array;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 预算编制
 *
 */
public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
        EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport,
        IBaseEntryGridListPage, TreeNodeQueryListener, ITreeSearchVirtual {
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgTaskExecutePlugin.class);
    private static final String[] STATUSPANEL_CONTROL_KEYS = {"submittedpanel", "notsubmittedpanel", "allpanel",
            "overduepanel"};

    /**
     * Returns null when no current node id is cached.
     */
    private TreeNode getLeftFocusNode() {
        TreeNode root = getCacheLeftRoot();
        String cacheCurrentNodeID = getCacheCurrentNodeID();
        TreeNode focusNode = null;
        if (StringUtils.isNotEmpty(cacheCurrentNodeID)) {
            focusNode = getTreeNode(root, cacheCurrentNodeID);
        }
        return focusNode;
    }

    /**
     * A checked node of type "2" has an id of the form "<prefix>_<id>", and the second segment is
     * parsed. For example, "x_1001" gives 1001. Returns an empty set when nothing is checked.
     */
    private Set<Long> getCheckedLeftOrgIds() {
        Set<Long> result = new HashSet<>(16);
        TreeView treeView = (TreeView)this.getControl("tasktree");
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            return result;
        }
        for(String checkedNodeId : checkedNodeIds) {
            String nodeType = this.getNodeType(checkedNodeId);
            if("2".equals(nodeType)) {
                result.add(IDUtils.toLong(checkedNodeId.split("_")[1]));
            }
        }
        return result;
    }

    /**
     * Reads through the cache and returns 0 when no eb_tasklist row has this id.
     */
    protected long getBizModelByTaskPack(long taskPackId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_tasklist", "id,bizmodel", new QFilter("id", "=", taskPackId).toArray());
        if (dynamicObject != null) {
            return dynamicObject.getLong("bizmodel.id");
        }
        return 0;
    }

    private Long getTaskListId() {
        return ConvertUtils.toLong(getPageCache().get("current_taskp"));
    }

    /**
     * 切换左树锁定图标状态
     *
     * @param key 点击的控件标识
     */
    private void lockunlockLeftTree(String key) {
        // The state is kept as a string. Clicking "lockicon" stores "false" and any other key
        // stores "true". The two icons are swapped so that one shows and the other hides.
        getPageCache().put("lockLeftTree", "lockicon".equals(key) ? "false" : "true");
        getView().setVisible(true, "lockicon".equals(key) ? "unlockicon" : "lockicon");
        getView().setVisible(false, "lockicon".equals(key) ? "lockicon" : "unlockicon");
    }


    /**
     * A missing cache entry counts as unlocked.
     */
    private boolean isLeftTreeLocked() {
        return "true".equals(getPageCache().get("lockLeftTree"));
    }

    /**
     * Expands the focused node's whole subtree, loading missing children of type "3" nodes first.
     */
    private void expandCurrentNode() {
        TreeView tree = (TreeView) this.getControl("tasktree");
        if (StringUtils.isBlank(tree.getTreeState().getFocusNodeId())) {
            getView().showErrorNotification(
                    ResManager.loadKDString("\u8bf7\u9009\u4e2d\u8282\u70b9\u540e\u518d\u5c55\u5f00\u5f53\u524d\u4e0b\u7ea7\u3002", "BgTaskExecutePlugin_32", "epm-eb-formplugin", new Object[0]));
        }
        TreeNode root = getCacheLeftRootContainsUnableSign();
        if (root == null) {
            return;
        }
        TreeNode currentNode = getTreeNode(root, tree.getTreeState().getFocusNodeId());
        // Children are loaded before spreading, so the nodes just loaded are opened too.
        loadAllChildren(root, currentNode);
        this.spreadOrcollapseAllNode(currentNode, true, false);
        tree.updateNode(currentNode);
        tree.focusNode(TreeNodeUtils.getBaseClone(currentNode));
    }

    /**
     * All unloaded type "3" nodes are collected first and loaded in one queryTreeNodeChild call.
     * The root is re-cached only when something was loaded, because cacheLeftRoot serializes the
     * whole tree.
     */
    private void loadAllChildren(TreeNode root, TreeNode currentNode) {
        List<TreeNode> threeLevelNodes = new ArrayList<>(16);
        loadAllChildren(root, currentNode, threeLevelNodes);
        if (!threeLevelNodes.isEmpty()) {
            this.queryTreeNodeChild(root, threeLevelNodes, false);
            this.cacheLeftRoot(root);
        }
    }

    /**
     * The recursion never descends below a type "3" node. Such a node is collected only when its
     * child list is empty but not null.
     */
    private void loadAllChildren(TreeNode root, TreeNode currentNode, List<TreeNode> threeLevelNodes) {
        if (root ==null || currentNode == null || threeLevelNodes == null) {
            return;
        }
        String type = this.getNodeType(currentNode.getId());
        if ("3".equals(type)) {
            if (currentNode.getChildren() != null && currentNode.getChildren().isEmpty()) {
                threeLevelNodes.add(currentNode);
            }
        }else {
            if (currentNode.getChildren() != null) {
                for (TreeNode child : currentNode.getChildren()) {
                    this.loadAllChildren(root, child, threeLevelNodes);
                }
            }
        }
    }

    /**
     * 收缩当前下级
     */
    private void shrinkCurrentNode() {
        // Collapses the focused node and its whole subtree without loading anything.
        TreeView tree = (TreeView) this.getControl("tasktree");
        if (StringUtils.isBlank(tree.getTreeState().getFocusNodeId())) {
            getView().showErrorNotification(
                    ResManager.loadKDString("\u8bf7\u9009\u4e2d\u8282\u70b9\u540e\u518d\u6536\u7f29\u5f53\u524d\u4e0b\u7ea7\u3002", "BgTaskExecutePlugin_33", "epm-eb-formplugin", new Object[0]));
        }
        TreeNode root = getCacheLeftRootContainsUnableSign();
        if (root == null) {
            return;
        }
        TreeNode currentNode = getTreeNode(root, tree.getTreeState().getFocusNodeId());
        this.spreadOrcollapseAllNode(currentNode, false, false);
        tree.updateNode(currentNode);
        tree.focusNode(TreeNodeUtils.getBaseClone(currentNode));
    }

    /**
     * 全部展开
     */
    private void spreadAll() {
        // Root is opened explicitly so the first level shows even though the recursion stops at
        // type "2", "3" and "4" nodes.
        TreeNode root = getCacheLeftRootContainsUnableSign();
        if (root == null) {
            return;
        }
        root.setIsOpened(true);
        this.spreadOrcollapseAllNode(root, true, true);
        TreeView tree = (TreeView) this.getControl("tasktree");
        tree.updateNode(root);
    }

    /**
     * 全部收起
     */
    private void collapseAll() {
        // Root stays open and each second-level node is collapsed with all its descendants, so the
        // first level remains visible.
        TreeNode root = getCacheLeftRootContainsUnableSign();
        if (root == null) {
            return;
        }
        root.setIsOpened(true);
        if (null != root.getChildren()) {
            root.setIsOpened(true);
            List<TreeNode> secondLevelNodes = root.getChildren();
            for (TreeNode node : secondLevelNodes) {
                this.spreadOrcollapseAllNode(node, false, true);
            }
        }
        TreeView tree = (TreeView) this.getControl("tasktree");
        tree.updateNode(root);
    }

    /**
     * Node properties written to the cache for each node. COMPRESS_PROPERTIES names the ones
     * Node2Array compresses.
     */
    public static final String[] PROPERTIES = {"rp", "ti", "ovi", "ona", "on", "osn", "pi", "pia", CentralOptimization.CENTRAL_BILL};
    public static final String[] COMPRESS_PROPERTIES = {"ti", "ovi"};

    /**
     * Flattens the tree into arrays of the PROPERTIES values and stores it as JSON under
     * "tasktree" in the page cache. The cache-size error code becomes a user-facing business
     * error. Any other Throwable is logged and rethrown with its message. The stats are logged on
     * every path. The cacheLeftRoot field is not reassigned here.
     */
    public void cacheLeftRoot(TreeNode rootleft) {
        LogStats stats = new LogStats("budget-tree-log : ");
        try {
            stats.addInfo("begin-toArray.");
            List<Object[]> arrays = Node2Array.get().toArray(rootleft, PROPERTIES, COMPRESS_PROPERTIES);
            stats.add("end-toArray.size=" + arrays.size());
            F7TreeUtils.cacheData(getPageCache(), "tasktree", SerializationUtils.toJsonString(arrays), stats);
        }catch (KDException e){
            if(e.getErrorCode() != null && "bos.redisCacheOverMaxSize".equals(e.getErrorCode().getCode())){
                throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u5927\u5c0f\u8d85\u51fa\u9650\u5236\uff0c\u8bf7\u51cf\u5c11\u4efb\u52a1\u4e0b\u8fbe\u5df2\u9009\u62e9\u7684\u4efb\u52a1\u6216\u5df2\u4e0b\u8fbe\u7684\u7ec4\u7ec7\u6570\u91cf\u6216\u8054\u7cfb\u8fd0\u7ef4\u4eba\u5458\u589e\u52a0\u7cfb\u7edf\u7f13\u5b58\u6700\u5927\u503c\u9650\u5236\u3002", "BgTaskExecutePlugin_100", "epm-eb-formplugin", new Object[0]));
            }
        }catch (Throwable e){
            log.error("my_task_cacheLeftRoot_error:", e);
            throw new KDBizException(e.getMessage());
        }finally{
            log.info(stats.toString());
        }
    }

    //第三层节点，关闭状态置灰
    public TreeNode getCacheLeftRootContainsUnableSign() {
        TreeNode cacheLeftRoot = getCacheLeftRoot();
        if (cacheLeftRoot == null) {
            return null;
        }
        String cache = getPageCache().get("closeTaskNodeIdsCache");
        if (StringUtils.isEmpty(cache)) {
            return cacheLeftRoot;
        }
        // The closed-node set is stored as a Base64 serialized Java object, not as JSON like the
        // tree.
        Set<String> closeSubTaskNodeIds = (Set<String>) SerializationUtils.deSerializeFromBase64(cache);
        if (CollectionUtils.isEmpty(closeSubTaskNodeIds)) {
            return cacheLeftRoot;
        }
        List<TreeNode> taskPackageNodes = cacheLeftRoot.getChildren();
        if(CollectionUtils.isEmpty(taskPackageNodes)) {
            return cacheLeftRoot;
        }
        for(TreeNode taskPackageNode : taskPackageNodes) {
            List<TreeNode> orgNodes = taskPackageNode.getChildren();
            if(CollectionUtils.isEmpty(orgNodes)) {
                return cacheLeftRoot;
            }
            for(TreeNode orgNode : orgNodes) {
                List<TreeNode> taskNodes = orgNode.getChildren();
                if(CollectionUtils.isEmpty(taskNodes)) {
                    return cacheLeftRoot;
                }
                for(TreeNode taskNode : taskNodes) {
                    if(!closeSubTaskNodeIds.contains(taskNode.getId())) {
                        continue;
                    }
                    taskNode.setIcon("kdfont kdfont-jinzhi");
                }
            }
        }
        return cacheLeftRoot;
    }

    /**
     * Per-instance memo of the deserialized tree. After the first getCacheLeftRoot call, every
     * getter on this instance returns the same object, so in-place edits such as icons or open
     * flags reach every later caller and the next cacheLeftRoot write.
     */
    private TreeNode cacheLeftRoot = null;

    /**
     * Returns null when nothing is cached under "tasktree". A cache-size overflow while reading is
     * reported with the same business error as writing.
     */
    public TreeNode getCacheLeftRoot() {
        if(cacheLeftRoot != null) {
            return cacheLeftRoot;
        }
        LogStats stats = new LogStats("budget-tree-log : ");
        try {
            String _cacheTreeNode = F7TreeUtils.getCacheData(getPageCache(), "tasktree", stats);
            if (_cacheTreeNode != null) {
                List nodes = SerializationUtils.fromJsonStringToList(_cacheTreeNode, Object[].class);
                stats.add("begin-fromArray.size=" + nodes.size());
                cacheLeftRoot = Node2Array.get().fromArray(nodes);
            }
        }catch (KDException e){
            if(e.getErrorCode() != null && "bos.redisCacheOverMaxSize".equals(e.getErrorCode().getCode())){
                throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u4efb\u52a1\u5927\u5c0f\u8d85\u51fa\u9650\u5236\uff0c\u8bf7\u51cf\u5c11\u4efb\u52a1\u4e0b\u8fbe\u5df2\u9009\u62e9\u7684\u4efb\u52a1\u6216\u5df2\u4e0b\u8fbe\u7684\u7ec4\u7ec7\u6570\u91cf\u6216\u8054\u7cfb\u8fd0\u7ef4\u4eba\u5458\u589e\u52a0\u7cfb\u7edf\u7f13\u5b58\u6700\u5927\u503c\u9650\u5236\u3002", "BgTaskExecutePlugin_100", "epm-eb-formplugin", new Object[0]));
            }
        }catch (Throwable e){
            log.error("my_task_getCacheLeftRoot_error:", e);
            throw new KDBizException(e.getMessage());
        }finally{
            log.info(stats.toString());
        }
        return cacheLeftRoot;
    }


    /**
     * 全部展开或者收缩
     */
    private void spreadOrcollapseAllNode(TreeNode treenode, boolean state, boolean isAll) {

        // The node itself is opened or closed before the type check. When expanding all, nodes of
        // type "2", "3" or "4" are opened, but their children keep their current state.
        if (treenode == null) {
            return;
        }
        treenode.setIsOpened(state);
        if (null != treenode.getChildren()) {
            String type = this.getNodeType(treenode.getId());
            if (isAll && state && ("3".equals(type) || "4".equals(type) || "2".equals(type))) {//全部展开时不再展开组织及其下级节点
                return;
            }
            List<TreeNode> nodes = treenode.getChildren();
            for (TreeNode node : nodes) {
                this.spreadOrcollapseAllNode(node, state, isAll);
            }
        }
    }

    /**
     * "qFilters" is written only when a state is cached; otherwise the earlier value stays. Both
     * the "qFilters" and "filterCache" entries are written before refreshTaskTree runs.
     */
    private void statusNumberClick(String key) {
        List<QFilter> qFilters = new ArrayList<>(2);
        // 按缓存的单据状态构建过滤条件
        String state = getPageCache().get("state");
        if (StringUtils.isNotEmpty(state)) {
            QFilter qFilter = this.transStateFilter(state, "in");
            qFilters.add(qFilter);
        }
        if (!qFilters.isEmpty()) {
            getPageCache().put("qFilters", SerializationUtils.serializeToBase64(qFilters));
        }
        String panelKey = kd.epm.eb.common.utils.ApproveBill.ApproveBillUtil.getPanelKey(key);
        updateStatusNumberBC(panelKey);
        getPageCache().put("filterCache", key);
        refreshTaskTree();
    }

    /**
     * Exactly the panel matching the key gets the grey background, and all others are cleared with
     * an empty colour. A key not in STATUSPANEL_CONTROL_KEYS clears all four panels.
     */
    private void updateStatusNumberBC(String key) {
        Map<String, Object> parmClearBc = new HashMap<>(16);
        parmClearBc.put("bc", "");
        Map<String, Object> parmSetBc = new HashMap<>(16);
        parmSetBc.put("bc", "#e5e5e5");
        for (String ctrlKey : STATUSPANEL_CONTROL_KEYS) {
            if (ctrlKey.equals(key)) {
                getView().updateControlMetadata(ctrlKey, parmSetBc);
            } else {
                getView().updateControlMetadata(ctrlKey, parmClearBc);
            }
        }
    }

    /**
     * Does nothing without a process id or a cached current report. Opening from the relation
     * graph or a hyperlink always gives a read-only view, whatever the bill state.
     */
    @Override
    public void workFlowStatusChanged() {
        if(!notEmpty(this.getProcessId())){
            return;
        }
        if(StringUtils.isEmpty(getPageCache().get("current_rpt"))) {
            return;
        }
        if (this.isFromRelationGraph() || this.isFromHyperLink(this.getCurrentReportProcessId())) {
            getView().setEnable(false, "save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert", "btn_attachement");
            getView().setVisible(false, "cancelcommit");
            getView().setVisible(false, "commit", "approved");
        }else {
            ApproveBillExistInfo existApproveBill = BgTaskExecuteHelper.getExistApproveBillInfo(this.getReportProcessId(),
                    this.getApproveBillInfo());
            // EMPTY and REJECT allow editing and show commit. SUBMIT locks editing and shows
            // cancel-commit. COMPLETED locks editing and shows only the disabled approved button.
            switch (existApproveBill) {
                case EMPTY:
                    getView().setEnable(true, "save", "commit", "delattachement", "btn_import_data",
                            "btn_export_template", "currency_convert", "btn_attachement");
                    getView().setVisible(true, "commit");
                    getView().setVisible(false, "cancelcommit", "approved");
                    break;
                case SUBMIT:
                    getView().setEnable(false, "save", "delattachement", "btn_import_data",
                            "btn_export_template", "currency_convert");
                    getView().setVisible(true, "cancelcommit");
                    getView().setVisible(false, "commit", "approved");
                    break;
                case COMPLETED:
                    getView().setVisible(true, "approved");
                    getView().setVisible(false, "commit", "cancelcommit");
                    getView().setEnable(false, "save", "delattachement", "btn_import_data",
                            "btn_export_template", "approved",
                            "currency_convert");
                    break;
                case REJECT:
                    getView()
                            .setEnable(true, "save", "delattachement", "btn_import_data",
                                    "btn_export_template", "currency_convert", "btn_attachement");
                    getView().setVisible(false, "cancelcommit", "approved");
                    getView().setVisible(true, "commit");
                    break;
                default:
                    throw new KDBizException("");
            }
        }
    }

    /**
     * The fallback to an empty RejectStatus applies only when approve bill info is present.
     * Otherwise the result is returned as is.
     */
    private RejectStatus approveCanEdit(Long reportProcessId, Long approveBillId) {
        RejectStatus processRejectStatus;
        ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
        if (approveBillInfo != null) {
            processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcessId, approveBillInfo);
            if (processRejectStatus == null) {
                processRejectStatus = new RejectStatus();
            }
        } else {
            processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcessId,
                    approveBillId);
        }
        return processRejectStatus;
    }

}
