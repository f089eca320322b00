package kd.epm.eb.olap.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class PageUtil {

    public static List<Map<String,Set<String>>> getPageByOrg(Map<String,Set<String>> arg0, int arg1) {
        throw new UnsupportedOperationException("getPageByOrg");
    }

    public static Object getPageMapExcludeBpIterator(Map<String,Set<String>> arg0, int arg1) {
        throw new UnsupportedOperationException("getPageMapExcludeBpIterator");
    }

    public static Object getPageMapExcludeBpIterator(Map<String,Set<String>> arg0, int arg1, List<String> arg2, int arg3) {
        throw new UnsupportedOperationException("getPageMapExcludeBpIterator");
    }

    public static class PageIterator {
    }
}
