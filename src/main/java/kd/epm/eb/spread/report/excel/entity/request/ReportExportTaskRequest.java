package kd.epm.eb.spread.report.excel.entity.request;

import java.util.ArrayList;
import java.util.List;

public class ReportExportTaskRequest {

    private List<ReportExportDataRequest> exportDataRequests = new ArrayList<>();
    private Long exportLogId;
    private int exportTimeout;
    private int maxExportEntity;
    private int maxExportSheet;
    private int maxExportSize;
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

    public void setExportDataRequests(List<ReportExportDataRequest> arg0) {
        this.exportDataRequests = arg0;
    }

    public void setExportTimeout(int arg0) {
        this.exportTimeout = arg0;
    }

    public void setMaxExportEntity(int arg0) {
        this.maxExportEntity = arg0;
    }

    public void setMaxExportSheet(int arg0) {
        this.maxExportSheet = arg0;
    }

    public void setMaxExportSize(int arg0) {
        this.maxExportSize = arg0;
    }
}
