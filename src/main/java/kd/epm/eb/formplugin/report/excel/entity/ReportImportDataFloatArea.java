package kd.epm.eb.formplugin.report.excel.entity;

/**
 * A float area found in an imported sheet: its first and last cell positions and its range type.
 */
public class ReportImportDataFloatArea {

    private String floatAreaFirstPos;
    private String floatAreaLastPos;
    private String rangeType;

    public String getFloatAreaFirstPos() {
        return floatAreaFirstPos;
    }

    public void setFloatAreaFirstPos(String floatAreaFirstPos) {
        this.floatAreaFirstPos = floatAreaFirstPos;
    }

    public String getFloatAreaLastPos() {
        return floatAreaLastPos;
    }

    public void setFloatAreaLastPos(String floatAreaLastPos) {
        this.floatAreaLastPos = floatAreaLastPos;
    }

    public void setRangeType(String rangeType) {
        this.rangeType = rangeType;
    }
}
