// Stand-in for the host platform: which pages were opened from a root page.
package kd.bos.mvc.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RootPageCache {
    private static final Map<String, List<String>> CHILDREN = new LinkedHashMap<>();

    /** The pages opened from the given page, oldest first. */
    public static synchronized List<String> getPageIds(String rootPageId) {
        return new ArrayList<>(CHILDREN.getOrDefault(rootPageId, new ArrayList<>()));
    }

    /** Records that a page was opened from the given page; the host's view calls it. */
    public static synchronized void addPageId(String rootPageId, String pageId) {
        CHILDREN.computeIfAbsent(rootPageId, k -> new ArrayList<>()).add(pageId);
    }
}
