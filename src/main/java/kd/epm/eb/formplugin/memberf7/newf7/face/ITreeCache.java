package kd.epm.eb.formplugin.memberf7.newf7.face;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.model.Member;

/**
 * What a member F7's tree keeps in the page cache: the focused node, the current search hit and the
 * custom property value the property search stopped at.
 */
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

    String CACHE_SEARCH_PROPERTY = "f7_tree_search_property";

    /** Keeps the custom property value the property search stopped at (id, number, name, property.id, property.dseq). */
    default void cacheSearchPropertyTree(IPageCache pageCache, DynamicObject propertyValue) {
        Map<String, Object> values = new HashMap<>(8);
        for (String field : new String[]{"id", "number", "name", "property.id", "property.dseq"}) {
            values.put(field, propertyValue.get(field));
        }
        pageCache.put(CACHE_SEARCH_PROPERTY, JSON.toJSONString(values));
    }

    default Map<String, Object> getSearchPropertyByCache(IPageCache pageCache) {
        String value = pageCache.get(CACHE_SEARCH_PROPERTY);
        return value == null || value.isEmpty() ? null : JSON.parseObject(value);
    }

    default void clearSearchPropertyCache(IPageCache pageCache) {
        pageCache.remove(CACHE_SEARCH_PROPERTY);
    }
}
