package kd.epm.eb.business.workbench;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;

/**
 * What the report workbench keeps in its page cache: the listed reports and the organization tree.
 */
public class WorkbenchCacheHelper {
    static final String REPORT_LIST = "workbench_reportlist";
    static final String LEFT_ROOT = "workbench_leftroot";

    private WorkbenchCacheHelper() {
    }

    public static void putReportListCache(IPageCache pageCache, List<ReportEntryDto> reports) {
        pageCache.put(REPORT_LIST, reports == null ? null : SerializationUtils.serializeToBase64(new ArrayList<>(reports)));
    }

    /** The listed reports; empty when none are cached. */
    public static List<ReportEntryDto> getReportListCache(IPageCache pageCache) {
        String cached = pageCache.get(REPORT_LIST);
        if (cached == null || cached.isEmpty()) {
            return new ArrayList<>(0);
        }
        return SerializationUtils.deSerializeFromBase64(cached);
    }

    /** The report process ids of the listed reports. */
    public static List<Long> getReportIdListCache(IPageCache pageCache) {
        List<Long> ids = new ArrayList<>(16);
        for (ReportEntryDto report : getReportListCache(pageCache)) {
            ids.add(report.getReportProcessId());
        }
        return ids;
    }

    public static void putLeftRootCache(IPageCache pageCache, TreeNode root) {
        pageCache.put(LEFT_ROOT, root == null ? null : SerializationUtils.serializeToBase64(root));
    }

    /** The organization tree; null when none is cached. */
    public static TreeNode getLeftRootCache(IPageCache pageCache) {
        String cached = pageCache.get(LEFT_ROOT);
        return cached == null || cached.isEmpty() ? null : SerializationUtils.deSerializeFromBase64(cached);
    }
}
