package kd.epm.eb.common.report.excel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportTimeoutException;

/** Stops a report export that ran past its time, or grew too large, by throwing. */
public final class ExportExceptionHelper {

    private static final ExportExceptionHelper INSTANCE = new ExportExceptionHelper();

    private final Map<String, Long> deadlines = new ConcurrentHashMap<>();

    private ExportExceptionHelper() {
    }

    public static ExportExceptionHelper getInstance() {
        return INSTANCE;
    }

    public void removeCancelExportLogIdCache(Long exportLogId) {
        if (exportLogId != null) {
            deadlines.remove(String.valueOf(exportLogId));
        }
    }

    /** Gives the export the seconds it may still run. */
    public void setTimeout(String exportLogId, int seconds) {
        if (exportLogId != null && seconds > 0) {
            deadlines.put(exportLogId, System.currentTimeMillis() + seconds * 1000L);
        }
    }

    /** Throws when the export ran past its time (no page of the product cancels an export). */
    public void judgeExportCancel(Long exportLogId) {
        if (exportLogId == null) {
            return;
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
