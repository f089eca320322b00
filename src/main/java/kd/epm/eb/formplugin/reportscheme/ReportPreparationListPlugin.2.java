package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocalSmall;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener,
        TreeNodeClickListener, IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {


    private final List<ReportProcess> reportProcessList = new ArrayList<>(16);

    private ReportPreparationListLocalSmall reportPreparationListLocalSmall;
    /**
     * Returns true only when the check must be rejected: the node has already been unchecked and a
     * tip shown, so the caller just cancels the event. Returns false, with no limit applied, when
     * the org commit check status is off.
     */
    private boolean beforeTreeNodeClickCheck(TreeView source, String nodeId) {
        if (!ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(getView())) {
            return false;
        }
        // at most 100 organisations may be checked at once when submitting
        if ("orgtree".equals(source.getKey()) && source.getTreeState().getCheckedNodeIds().size() > 100) {
            source.uncheckNode(nodeId + "");
            getView().showTipNotification(ResManager.loadKDString("\u4e0d\u80fd\u540c\u65f6\u63d0\u4ea4\u8d85\u8fc7100\u4e2a\u7ec4\u7ec7\u7684\u62a5\u8868\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u63d0\u4ea4\u7ec4\u7ec7\u8303\u56f4\u3002", "", "", new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        TreeView source = (TreeView) treeNodeCheckEvent.getSource();
        Object nodeId = treeNodeCheckEvent.getNodeId();
        // Cancelling here keeps the rejected check from refreshing the list.
        if (beforeTreeNodeClickCheck(source, nodeId + "")) {
            treeNodeCheckEvent.setCancel(true);
            return;
        }
        String key = source.getKey();
        // Only String node ids lead to a refresh; checks carrying any other id type pass through
        // unchanged.
        if (nodeId instanceof String) {
            if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), this.getView())) {
                treeNodeCheckEvent.setCancel(true);
                return;
            }
            // isCheck is true so a check never overwrites the cached focus id, which only clicks
            // may set.
            treeNodeClick(String.valueOf(nodeId), key, true);
        }
    }

    private void cacheCurrentSelectedRows() {
        MyEntryGridControl control = (MyEntryGridControl) this.getControl("billlist_entity");
        int[] selectRows = control.getSelectRows();
        List<Integer> rows = new ArrayList<>(selectRows.length);
        if(selectRows.length > 0) {
            for (int selectRow : selectRows) {
                rows.add(selectRow);
            }
            cacheSelectIds(rows);
        }

    }
    /**
     * Focuses a base clone of the node; as with clicks, the catalog tree's focus is never cached.
     */
    private void focusLeftTreeNode(TreeView treeView, TreeNode node) {
        if (node != null && treeView != null) {
            treeView.focusNode(TreeNodeUtils.getBaseClone(node));
            String key = treeView.getKey();
            if (!StringUtils.equals("templatecatalogtree", key)) {
                getPageCache().put(key + "leftTreeFocusId", node.getId());
            }
        }
    }
    private void treeNodeClick(String nodeId, String key, boolean isCheck) {
        if(nodeId == null) {
            return;
        }

        // The focused node is remembered per tree under key + "leftTreeFocusId", except for the
        // catalog tree.
        if (!StringUtils.equals("templatecatalogtree", key) && !isCheck ) {
            getPageCache().put(key + "leftTreeFocusId", nodeId);
        }
        // Examine-report mode handles the click on its own and skips the export button, panel and
        // cache updates below.
        if (isShowExamineReportList()) {
            treeNodeForExamineReport();
            return;
        }
        setExportBtnEnableByNodeId(nodeId);
        this.setItemvisible(true, "lefttreepanel", "flexpanelap", "splitpanelap2");
        this.setItemvisible(false, "multrptpanel");
        // An empty selection leaves the previously cached rows untouched.
        this.cacheCurrentSelectedRows();
        if (StringUtils.equals("templatecatalogtree",key)) {
            cacheTemplateEntityId(nodeId);
        }
        // The catalog tree is only rebuilt for org clicks with include-all-children off, and only
        // when the model has more than one catalog.
        if(StringUtils.equals("orgtree", key) && !getOrgAllChildChkValue() && hasMultiTemCatalog()) {
            this.reBuildTemplateCatalogTreeBySelOrg();
        }
        searchRenderReportList();
    }

    /**
     * Counts all catalogs of the current model; a null result, or one with zero or one rows, gives
     * false.
     */
    private boolean hasMultiTemCatalog() {
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog", "id", new QFilter[]{modelFilter});
        if(query != null && query.size() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Narrows the catalog tree to the catalogs holding templates of the selected entity. With
     * include-all-children off, the local template set is replaced by the templates of that
     * entity's report processes.
     */
    private void reBuildTemplateCatalogTreeBySelOrg() {
        Set<Long> templateIdSet = this.getReportPreparationListLocal().getTemplateIdSet();
        if (!getOrgAllChildChkValue()) {
            List<ReportProcess> reportProcessList;
            if (!isApproveBill() && !isFromRelationGraph()) {
                reportProcessList = this.getCurrentEntityAllReportProcessList();
            } else {
                reportProcessList = getReportProcessFromApprove(null);
                // keep only the processes of the entity selected in the left tree
                reportProcessList = reportProcessList.stream().filter(e -> e.getEntityId().longValue() == getLeftCurrentEntityId()).collect(Collectors.toList());
            }
            if (reportProcessList != null) {
                templateIdSet = reportProcessList.stream().map(ReportProcess::getTemplateId).collect(Collectors.toSet());
            }
        }
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            cacheTemplateCataLog(templateIdSet);
        } else {
            // An empty set is still stored, so the tree is built from it rather than from a
            // catalog set left by an earlier selection.
            String s = SerializationUtils.serializeToBase64(templateIdSet);
            getPageCache().put("templatecatalog", s);
        }
        buildTemplateCatalogTree();
        // The rebuilt tree no longer matches any earlier catalog click, so that click's template
        // filter is dropped.
        getPageCache().remove("templateEntityIds");
    }

    /**
     * Caches the ids of the templates below the clicked template catalog node.
     */
    private void cacheTemplateEntityId(String nodeId) {
        DynamicObject dynamicObject;
        if (StringUtils.isEmpty(nodeId)) {
            return;
        }
        dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(nodeId), "eb_templatecatalog");
        if (null == dynamicObject) {
            return;
        }
        String number = dynamicObject.getString("number");
        if (StringUtils.equals("root", number)) {
            getPageCache().remove("templateEntityIds");
        } else {
            Set<Long> catalogIds = new HashSet<>(16);
            TreeNode catalogNode = getTreeNode("templatecatalogtree");
            if (catalogNode != null) {
                TreeNode treeNode = catalogNode.getTreeNode(dynamicObject.getString("id"), 20);
                this.findAllChildren(treeNode, catalogIds);
            }
            DynamicObjectCollection objects = QueryServiceHelper.query("eb_templateentity", "id,templatecatalog",
                    new QFilter("templatecatalog", "in", catalogIds).toArray());
            if (objects.size() == 0) {
                return;
            }
            Set<Long> ids = objects.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            getPageCache().put("templateEntityIds", SerializationUtils.serializeToBase64(ids));
        }
    }

    /**
     * Collects the node's own id plus every descendant id, depth first; ids must parse as long.
     * For example, catalog 1 with children 2 and 3, where 3 has child 4, yields {1, 2, 3, 4}.
     */
    private Set<Long> findAllChildren(TreeNode node, Set<Long> ids) {
        List<TreeNode> children = node.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                this.findAllChildren(child, ids);
            }
        }
        ids.add(Long.parseLong(node.getId()));
        return ids;
    }
    /**
     * Maps templates to their distinct catalog ids. If the query returns nothing, the cached
     * catalog set is not replaced.
     */
    private void cacheTemplateCataLog(Set<Long> templateIdSet) {
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            DynamicObjectCollection load = QueryServiceHelper.query("eb_templateentity", "templatecatalog.id",
                    new QFilter("id", "in", templateIdSet).toArray());
            if (load.size() > 0) {
                Set<Long> templatecatalog = load.stream().map(e -> e.getLong("templatecatalog.id"))
                        .collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(templatecatalog)) {
                    String s = SerializationUtils.serializeToBase64(templatecatalog);
                    getPageCache().put("templatecatalog", s);
                }
            }
        }
    }

    private void searchRenderReportList() {
        // Left entity ids are refreshed only on the org tab; the template tab renders with the ids
        // already held.
        if ("orgtab".equalsIgnoreCase(getCurrentTab())) {
            Boolean orgAllChildChkValue = getOrgAllChildChkValue();
            List<Long> leftTreeNodeIds = getLeftTreeNodeIds(orgAllChildChkValue);
            getReportPreparationListLocalSmall().setCurrentLeftEntityIds(new HashSet<>(leftTreeNodeIds));
            ReportPreparationListLocalSmall reportPreparationListLocalSmall = getReportPreparationListLocalSmall();
            this.setReportPreparationListLocalSmall(reportPreparationListLocalSmall);
        }
        renderRightList();
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // Node caches are rebuilt first so the search sees the trees as currently built.
        rebuildOrgTreeCache();
        rebuildTemplateTreeNodeCache();
        rebuildTemplateCataLogTreeNodeCache();
        String lefttab = getCurrentTab();
        Search search = (Search) searchEnterEvent.getSource();
        String key = search.getKey();
        String text = searchEnterEvent.getText();
        if (StringUtils.isNotEmpty(text)) {
            if(StringUtils.equals("searchap", key) || StringUtils.equals("searchap1", key)) {
                if ("orgtab".equals(lefttab)) {
                    Map<String, TreeNode> treeNodesMap = getOrgTreeNodesCacheMap();
                    // A missing or empty node cache ends the search silently, with no tip.
                    if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                        return;
                    }
                    searchTree(text, "orgtree", treeNodesMap);
                } else if ("templatetab".equals(lefttab)) {
                    Map<String, TreeNode> treeNodesMap = getTemplateTreeNodesCacheMap();
                    if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                        return;
                    }
                    searchTree(text, "templatetree", treeNodesMap);
                }
            } else if(StringUtils.equals("tsearchap", key)) {
                Map<String, TreeNode> treeNodesMap = getTemplateCataLogTreeNodeCacheMap();
                if (treeNodesMap == null || treeNodesMap.isEmpty()) {
                    return;
                }
                searchTree(text, "templatecatalogtree", treeNodesMap);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u5165\u7f16\u7801\u6216\u540d\u79f0\u540e\u6309\u56de\u8f66\u952e\u3002",
                    "ReportSchemeEditPlugin_1", "epm-eb-formplugin", new Object[0]));
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The base close handling runs before this page's child view and caches are cleaned up.
        super.beforeClosed(e);
        closeDimDetailChildView();
        removeRelationCache();
        clearAjdustCache();
    }

    private boolean isNeedTabSelect = true;
}
