// Stand-in for the host platform: a user's settings of a list, kept in this process.
package kd.bos.mvc.list;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ListUserConfig {
    private static final Map<String, Integer> PAGE_ROWS = new ConcurrentHashMap<>();

    private int pageRows;

    /** The stored settings of the list form; 0 page rows when none are stored. */
    public static ListUserConfig retrieve(String formId) {
        ListUserConfig config = new ListUserConfig();
        config.pageRows = PAGE_ROWS.getOrDefault(formId, 0);
        return config;
    }

    public void store(String formId) {
        PAGE_ROWS.put(formId, pageRows);
    }

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }
}
