/*
 * Holds the settings of one export task: the data requests to export, an export log id, a timeout,
 * a model id and three upper bounds that default to 255, 255 and 500000. It only stores values,
 * each read and written through plain accessors.
 */
package kd.epm.eb.spread.report.excel.entity.request;

import java.util.ArrayList;
import java.util.List;

public class ReportExportTaskRequest {

    /**
     * Starts as an empty mutable list, so callers may add to the returned list directly.
     * setExportDataRequests replaces it with whatever is passed, null included.
     */
    private List<ReportExportDataRequest> exportDataRequests = new ArrayList<>();
    private Long exportLogId;
    /**
     * Reads 0 until setExportTimeout is called; this class gives 0 no meaning of its own.
     */
    private int exportTimeout;
    /** At most so many organisations, reports (sheets) and cells an export takes, unless the export page sets others (the export command's own limits). */
    private int maxExportEntity = 255;
    private int maxExportSheet = 255;
    private int maxExportSize = 500000;
    private Long modelId;

    public List<ReportExportDataRequest> getExportDataRequests() {
        return exportDataRequests;
    }

    public Long getExportLogId() {
        return exportLogId;
    }

    public int getExportTimeout() {
        return exportTimeout;
    }

    public int getMaxExportEntity() {
        return maxExportEntity;
    }

    public int getMaxExportSheet() {
        return maxExportSheet;
    }

    public int getMaxExportSize() {
        return maxExportSize;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setExportDataRequests(List<ReportExportDataRequest> exportDataRequests) {
        this.exportDataRequests = exportDataRequests;
    }

    public void setExportTimeout(int exportTimeout) {
        this.exportTimeout = exportTimeout;
    }

    public void setMaxExportEntity(int maxExportEntity) {
        this.maxExportEntity = maxExportEntity;
    }

    public void setMaxExportSheet(int maxExportSheet) {
        this.maxExportSheet = maxExportSheet;
    }

    public void setMaxExportSize(int maxExportSize) {
        this.maxExportSize = maxExportSize;
    }

    public void setExportLogId(Long exportLogId) {
        this.exportLogId = exportLogId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
