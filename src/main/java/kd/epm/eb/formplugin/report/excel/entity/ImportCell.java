package kd.epm.eb.formplugin.report.excel.entity;

/**
 * One cell of a sheet read from an imported workbook, as text.
 */
public class ImportCell {

    private final String value;

    public ImportCell(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
