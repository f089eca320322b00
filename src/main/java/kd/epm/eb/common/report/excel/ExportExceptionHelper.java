package kd.epm.eb.common.report.excel;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportTimeoutException;

/** Stops a report export that was cancelled, ran past its time, or grew too large, by throwing. */
public final class ExportExceptionHelper {

    private static final ExportExceptionHelper INSTANCE = new ExportExceptionHelper();

    private final Set<Long> cancelled = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> deadlines = new ConcurrentHashMap<>();

    private ExportExceptionHelper() {
    }

    public static ExportExceptionHelper getInstance() {
        return INSTANCE;
    }

    /** Marks the export as cancelled; its next check throws. */
    public void cacheCancelExportLogId(Long exportLogId) {
        if (exportLogId != null) {
            cancelled.add(exportLogId);
        }
    }

    public void removeCancelExportLogIdCache(Long exportLogId) {
        if (exportLogId != null) {
            cancelled.remove(exportLogId);
            deadlines.remove(String.valueOf(exportLogId));
        }
    }

    /** Gives the export the seconds it may still run. */
    public void setTimeout(String exportLogId, int seconds) {
        if (exportLogId != null && seconds > 0) {
            deadlines.put(exportLogId, System.currentTimeMillis() + seconds * 1000L);
        }
    }

    /** Throws when the export was cancelled or ran past its time. */
    public void judgeExportCancel(Long exportLogId) {
        if (exportLogId == null) {
            return;
        }
        if (cancelled.contains(exportLogId)) {
            throw new KDEpmExportCancelException("export " + exportLogId + " cancelled");
        }
        Long deadline = deadlines.get(String.valueOf(exportLogId));
        if (deadline != null && System.currentTimeMillis() > deadline) {
            throw new KDEpmExportTimeoutException("export " + exportLogId + " timed out");
        }
    }

    /** Throws when the export holds more values than allowed (a limit of 0 or less means none). */
    public void judgeMaxExportSize(int size, int maxSize) {
        if (maxSize > 0 && size > maxSize) {
            throw new KDEpmExportMaxException("export holds " + size + " values, more than " + maxSize);
        }
    }
}
