package kd.epm.eb.formplugin.memberf7.newf7.base;

import java.io.Serializable;

/** A tree with a search box: the tree control, the search control, and where the tree's nodes are cached. */
public class SearchControlPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String treeKey;
    private final String searchKey;
    private String treeCacheKey;

    public SearchControlPojo(String treeKey, String searchKey) {
        this.treeKey = treeKey;
        this.searchKey = searchKey;
    }

    public String getTreeKey() {
        return treeKey;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public String getTreeCacheKey() {
        return treeCacheKey;
    }

    public void setTreeCacheKey(String treeCacheKey) {
        this.treeCacheKey = treeCacheKey;
    }
}
