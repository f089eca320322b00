/*
 * Base form plugin that pairs a left tree with a bill list. After new data is created,
 * buildLeftTree rebuilds the tree from the root that getLeftTreeNode supplies. It stores that root
 * in the page cache, gzip-compressed as Base64, and focuses the first child. A tree click records
 * the node id in the page cache and calls the refreshList hook. Search and getCurrentNode both
 * read the tree back from that cached copy, and the scheme getters read the scheme context
 * supplied by the parent class.
 */
package kd.epm.eb.formplugin.erp.scheme;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.formplugin.erp.helper.ErpSearchTreeHelper;
import kd.epm.eb.formplugin.erp.helper.ErpViewHelper;

public class AbstractErpOtherBaseDataFormPlugin extends AbstractErpBaseDataFormPlugin
        implements TreeNodeClickListener, SearchEnterListener {

    public static final String SEARCH_AP = "searchap";
    public static final String SEARCH_BEFORE = "searchbefore";
    public static final String SEARCH_NEXT = "searchnext";
    public static final String TREE_VIEW_AP = "treeviewap";
    public static final String TREE_CACHE = "treeCache";
    public static final String CURRENT_NODE_ID_CACHE = "currentNodeIdCache";
    public static final String BILLLISTAP = "billlistap";

    @Override
    public void initialize() {
        super.initialize();

        TreeView viewTree = (TreeView) this.getControl(TREE_VIEW_AP);
        viewTree.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Search searchMember = (Search) this.getControl(SEARCH_AP);
        searchMember.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        buildLeftTree();
    }

    public void buildLeftTree() {
        TreeView treeView = (TreeView) this.getControl(TREE_VIEW_AP);
        // The tree and its cached copy are cleared first, so nodes and a serialized root from an
        // earlier build do not survive a rebuild.
        treeView.deleteAllNodes();
        this.getPageCache().remove(TREE_CACHE);
        TreeNode root = getLeftTreeNode();
        treeView.updateNode(root);
        treeView.addNode(root);
        treeView.expand(root.getId());

        List<TreeNode> children = root.getChildren();
        // The whole root is cached before any replayed click, so search and getCurrentNode can
        // read the new tree from then on.
        this.getPageCache().put(TREE_CACHE, NewGzipUtils.compressToBase64(root));
        // With the default getLeftTreeNode, which returns a bare node with no children, nothing is
        // focused and no click is replayed.
        if (CollectionUtils.isNotEmpty(children)) {
            TreeNode focusNode = children.get(0);
            ErpViewHelper.focusTreeNode(treeView, focusNode, this.getPageCache());
            // The replayed click goes through treeNodeClick, so when this hook returns true the
            // first child's id is cached and refreshList runs during the build.
            if (isNeedInitTriggerTreeNodeClick()) {
                this.treeNodeClick(new TreeNodeEvent(this.getControl(TREE_VIEW_AP),
                        focusNode.getParentid(), focusNode.getId()));
            }
        }
    }

    /**
     * Hook for subclasses. The default false means the first build focuses a node without
     * refreshing the list.
     */
    public boolean isNeedInitTriggerTreeNodeClick() {
        return false;
    }

    /**
     * Hook for subclasses that supplies the root to display. Its children decide which node gets
     * the first focus.
     */
    public TreeNode getLeftTreeNode() {
        return new TreeNode();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The event's node id is cast to String. It is stored under CURRENT_NODE_ID_CACHE, whereas
        // getCurrentNodeId reads the tree's focus state instead of this entry.
        String focusNodeId = (String) evt.getNodeId();
        getPageCache().put(CURRENT_NODE_ID_CACHE, focusNodeId);
        refreshList();
    }

    public void refreshList() {

    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // This is null when no tree has been cached yet.
        TreeNode treeNode = getCacheTreeNode();
        TreeView treeView = (TreeView) this.getControl(TREE_VIEW_AP);

        ErpSearchTreeHelper.doSearch(this, searchEnterEvent, treeNode, treeView,
                ResManager.loadKDString("未找到匹配项", "MemberSingleTreeF7_2", "epm-eb-formplugin"));
    }

    protected String getCurrentNodeId() {
        TreeView treeView = (TreeView)this.getControl(TREE_VIEW_AP);
        return treeView.getTreeState().getFocusNodeId();
    }

    protected TreeNode getCurrentNode() {
        TreeNode root = this.getCacheTreeNode();
        // Looks up the focused id in the cached root, passing 10 as the second argument of
        // getTreeNode. It returns null when nothing is cached.
        return root == null ? null : root.getTreeNode(this.getCurrentNodeId(), 10);
    }

    protected TreeNode getCacheTreeNode() {
        String groupNodeCache = this.getPageCache().get(TREE_CACHE);
        // A missing or empty cache entry yields null instead of a decompression attempt.
        if (StringUtils.isEmpty(groupNodeCache)) {
            return null;
        } else {
            return (TreeNode)NewGzipUtils.unCompressFormBase64(groupNodeCache);
        }
    }

    @Override
    public Long getModelId() {
        // The model and business model ids come from the scheme bean in the scheme context of the
        // parent class.
        return getSchemeContext().getSchemeBean().getModelId();
    }

    public Long getBizModelId() {
        return getSchemeContext().getSchemeBean().getBizModelId();
    }

    public Set<Long> getDisTemplateIds() {
        return this.getSchemeContext().getSelectedTemplateIds();
    }

    public Map<String, Map<Long, Set<Member>>> getSelectedViewMembers() {
        return getSchemeContext().getSelectedViewMembers();
    }

}
