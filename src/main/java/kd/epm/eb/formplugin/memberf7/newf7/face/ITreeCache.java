package kd.epm.eb.formplugin.memberf7.newf7.face;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.model.Member;

/** What a member F7's tree keeps in the page cache: the focused node and the current search hit. */
public interface ITreeCache {
    String CACHE_NODE_ID = "f7_tree_node_id";
    String CACHE_SEARCH_MEMBER = "f7_tree_search_member";

    default String getCacheNodeId(IPageCache pageCache) {
        return pageCache.get(CACHE_NODE_ID);
    }

    default void cacheNodeId(IPageCache pageCache, String nodeId) {
        if (nodeId == null) {
            pageCache.remove(CACHE_NODE_ID);
        } else {
            pageCache.put(CACHE_NODE_ID, nodeId);
        }
    }

    /** Keeps the member the tree search stopped at; null clears it. */
    default void cacheSearchTree(IPageCache pageCache, Member member) {
        if (member == null) {
            pageCache.remove(CACHE_SEARCH_MEMBER);
        } else {
            pageCache.put(CACHE_SEARCH_MEMBER, SerializationUtils.serializeToBase64(member));
        }
    }

    default Member getSearchTreeByCache(IPageCache pageCache) {
        String value = pageCache.get(CACHE_SEARCH_MEMBER);
        return value == null || value.isEmpty() ? null : SerializationUtils.deSerializeFromBase64(value);
    }
}
