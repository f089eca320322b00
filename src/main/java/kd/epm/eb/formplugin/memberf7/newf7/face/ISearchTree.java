package kd.epm.eb.formplugin.memberf7.newf7.face;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.epm.eb.business.tree.CusPropertyTreeBuilder;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.formplugin.memberf7.newf7.base.SearchControlPojo;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;

/**
 * Search in the trees of a page (the member tree and its property tree on the left, a tree on the
 * right): each search box finds the nodes of its tree (cached in the page cache) whose text holds
 * the text; entering the same text again goes to the next hit. The trees load their nodes' children
 * when opened, from the trees kept in the page cache; the property tree shows the custom properties
 * of the page's dimension.
 */
public interface ISearchTree extends SearchEnterListener, TreeNodeQueryListener {
    String SEARCH_TEXT = "searchtree_text_";
    String SEARCH_RESULT = "searchtree_result_";

    IFormView getView();

    IPageCache getPageCache();

    default SearchControlPojo getMemberTreePojo() {
        return new SearchControlPojo("lefttree", "leftsearch");
    }

    default SearchControlPojo getPropertyTreePojo() {
        return new SearchControlPojo("treeproperty", "propertysearch");
    }

    default SearchControlPojo getRightTreePojo() {
        return new SearchControlPojo("righttree", "rightsearch");
    }

    /** Hears the search boxes of the trees. */
    default void innerInitialize() {
        for (SearchControlPojo pojo : getSearchPojos()) {
            Control control = getView().getControl(pojo.getSearchKey());
            if (control instanceof Search) {
                ((Search) control).addEnterListener(this);
            }
        }
    }

    default List<SearchControlPojo> getSearchPojos() {
        List<SearchControlPojo> pojos = new ArrayList<>(3);
        pojos.add(getMemberTreePojo());
        pojos.add(getPropertyTreePojo());
        pojos.add(getRightTreePojo());
        return pojos;
    }

    @Override
    default void search(SearchEnterEvent evt) {
        String key = evt.getSource() instanceof Control ? ((Control) evt.getSource()).getKey() : null;
        for (SearchControlPojo pojo : getSearchPojos()) {
            if (pojo.getSearchKey().equals(key)) {
                searchTree(pojo, evt.getText());
                return;
            }
        }
    }

    /** Goes to the next node of the tree whose text holds the text (the first one for a new text). */
    default void searchTree(SearchControlPojo pojo, String text) {
        IPageCache pageCache = getPageCache();
        String searchKey = pojo.getSearchKey();
        if (text == null || text.trim().isEmpty()) {
            removeSearchText(searchKey);
            return;
        }
        SearchResult result = null;
        if (text.equals(pageCache.get(SEARCH_TEXT + searchKey))) {
            String cached = pageCache.get(SEARCH_RESULT + searchKey);
            result = cached == null ? null : SerializationUtils.deSerializeFromBase64(cached);
        }
        TreeNode node = result == null ? null : result.next(1);
        if (node == null) {
            // A new text, or past the last hit: search from the first hit.
            List<TreeNode> hits = findNodes(pojo, text.trim());
            if (hits.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("未找到匹配项。",
                        "ISearchTree_0", "epm-eb-formplugin"));
                return;
            }
            result = new SearchResult(hits);
            node = result.next(1);
        }
        pageCache.put(SEARCH_TEXT + searchKey, text);
        pageCache.put(SEARCH_RESULT + searchKey, SerializationUtils.serializeToBase64(result));
        TreeView tree = getView().getControl(pojo.getTreeKey());
        if (tree != null && node != null) {
            if (node.getParentid() != null) {
                tree.expand(node.getParentid());
            }
            tree.treeNodeClick(node.getParentid(), node.getId());
        }
    }

    /** The nodes of the tree (cached under the pojo's key as a serialized root node) whose text holds the text. */
    default List<TreeNode> findNodes(SearchControlPojo pojo, String text) {
        List<TreeNode> hits = new ArrayList<>(16);
        String cached = pojo.getTreeCacheKey() == null ? null : getPageCache().get(pojo.getTreeCacheKey());
        if (cached != null && !cached.isEmpty()) {
            TreeNode root = SerializationUtils.deSerializeFromBase64(cached);
            root.getTreeNodeListByText(hits, text, Integer.MAX_VALUE);
        }
        return hits;
    }

    default void removeSearchText(String searchKey) {
        getPageCache().remove(SEARCH_TEXT + searchKey);
        getPageCache().remove(SEARCH_RESULT + searchKey);
    }

    default void removeLeftSearchText() {
        removeSearchText(getMemberTreePojo().getSearchKey());
        removeSearchText(getPropertyTreePojo().getSearchKey());
    }

    default void removeRightSearchText() {
        removeSearchText(getRightTreePojo().getSearchKey());
    }

    /** The page's member F7 parameter (model, dimension, view). */
    MemberF7Parameter getF7Parameter();

    /** Builds the custom property tree ("treeproperty") of the page's dimension. */
    default void initPropertyTree() {
        Control tree = getView().getControl(getPropertyTreePojo().getTreeKey());
        MemberF7Parameter f7Param = getF7Parameter();
        if (tree instanceof TreeView && f7Param.isShowCustomProperty()) {
            CusPropertyTreeBuilder.get(f7Param).buildTree((TreeView) tree, getPageCache());
        }
    }

    /** The ids of the members of the dimension (in the view) that hold one of the property values. */
    default List<String> queryOrgIdByProperty(List<String> propertyValueIds, Long viewId) {
        List<String> memberIds = new ArrayList<>();
        if (propertyValueIds == null) {
            return memberIds;
        }
        MemberF7Parameter f7Param = getF7Parameter();
        MemberPropCache cache = MemberPropCacheService.getOrCreate(f7Param.getModelId());
        for (String valueId : propertyValueIds) {
            if (!valueId.matches("\\d+")) {
                continue;
            }
            for (Member member : cache.getMembersByPropValues(f7Param.getDimensionId(), viewId, Long.valueOf(valueId))) {
                String id = String.valueOf(member.getId());
                if (!memberIds.contains(id)) {
                    memberIds.add(id);
                }
            }
        }
        return memberIds;
    }

    /** An opened node of a tree gets its children from the tree kept in the page cache. */
    @Override
    default void queryTreeNodeChildren(TreeNodeEvent evt) {
        TreeView tree = (TreeView) evt.getSource();
        String nodeId = String.valueOf(evt.getNodeId());
        try {
            if (tree.getKey().equals(getPropertyTreePojo().getTreeKey())) {
                CusPropertyTreeBuilder.get(getF7Parameter()).stepLoadTree(tree, Collections.singletonList(nodeId),
                        CusPropertyTreeBuilder.CACHE_KEY, null, null, getPageCache());
            } else {
                MemberTreeBuilder builder = MemberTreeBuilder.get(getF7Parameter()).setTreeKey(tree.getKey());
                builder.stepLoadTree(tree, Collections.singletonList(nodeId), builder.getCacheTreeKey(), null, null, getPageCache());
            }
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
        }
    }
}
