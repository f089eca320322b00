package kd.epm.eb.common.execanalyse;

public class RelQueryExecuteExportSetting {
    private Boolean exportAll;
    private boolean exportOlapData;
    private boolean exportBillSummary;
    private boolean exportBillDetail;
    private boolean needGroupRow;

    public Boolean isExportAll() {
        return exportAll;
    }

    public void setExportAll(Boolean exportAll) {
        this.exportAll = exportAll;
    }

    public boolean isExportOlapData() {
        return exportOlapData;
    }

    public boolean isExportBillSummary() {
        return exportBillSummary;
    }

    public boolean isExportBillDetail() {
        return exportBillDetail;
    }

    public boolean isNeedGroupRow() {
        return needGroupRow;
    }
}
