package kd.epm.eb.common.member.f7;

import java.util.Base64;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.compress.CompressUtils;

/**
 * Trees and data of the F7 pages kept in the page cache, compressed: a text deflated and put in
 * Base64; a tree node serialized (Java serialization, Base64) and then compressed the same way.
 */
public class F7TreeUtils {

    public static void cacheData(IPageCache pageCache, String key, String data, LogStats stats) {
        String compressed = compress(data);
        if (stats != null) {
            stats.add("cacheData " + key + " size=" + (data == null ? 0 : data.length()) + " compressed=" + compressed.length());
        }
        pageCache.putBigObject(key, compressed);
    }

    /** The text kept under the key; null when there is none. */
    public static String getCacheData(IPageCache pageCache, String key, LogStats stats) {
        return getCacheData(pageCache.getBigObject(key), stats);
    }

    /** The text of a compressed cache value; null for none. */
    public static String getCacheData(String cached, LogStats stats) {
        if (cached == null || cached.isEmpty()) {
            return null;
        }
        String data = CompressUtils.get().unCompressByInflater(Base64.getDecoder().decode(cached));
        if (stats != null) {
            stats.add("getCacheData size=" + data.length());
        }
        return data;
    }

    public static void cacheTreeNodeData(IPageCache pageCache, String key, TreeNode node) {
        cacheData(pageCache, key, ObjectSerialUtil.toByteSerialized(node), null);
    }

    public static TreeNode getCacheTreeNodeData(IPageCache pageCache, String key) {
        return getCacheTreeNodeData(pageCache, key, null);
    }

    public static TreeNode getCacheTreeNodeData(IPageCache pageCache, String key, LogStats stats) {
        return ObjectSerialUtil.deSerializedBytes(getCacheData(pageCache, key, stats));
    }

    /** The tree node of a compressed cache value; null for none. */
    public static TreeNode getCacheTreeNodeData(String cached) {
        return ObjectSerialUtil.deSerializedBytes(getCacheData(cached, null));
    }

    private static String compress(String data) {
        return Base64.getEncoder().encodeToString(CompressUtils.get().compressByDeflater(data == null ? "" : data));
    }
}
