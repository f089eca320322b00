package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RelQueryExecuteExportSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean exportAll;
    private boolean exportOlapData;
    private boolean exportBillSummary;
    private boolean exportBillDetail;
    private boolean needGroupRow;


    /**
     * Reads the chosen export range: the multi-select value lists the chosen items between commas
     * (1 cube data, 2 bill summary, 3 bill details). Bill details are grouped under summary rows
     * when both are exported.
     */
    public RelQueryExecuteExportSetting(String exportRange) {
        Set<String> items = new HashSet<>(Arrays.asList(exportRange.split(",")));
        this.exportOlapData = items.contains("1");
        this.exportBillSummary = items.contains("2");
        this.exportBillDetail = items.contains("3");
        this.needGroupRow = exportBillSummary && exportBillDetail;
    }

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
