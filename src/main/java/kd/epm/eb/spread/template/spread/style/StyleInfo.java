/*
 * Two ordered maps hold sizes keyed by index text. They are filled one entry at a time through the
 * put methods or replaced whole by the setters.
 */
package kd.epm.eb.spread.template.spread.style;

import java.util.LinkedHashMap;
import java.util.Map;

/** The column widths and row heights of a template's sheet, by column or row index (as text). */
public class StyleInfo {

    private Map<String, Integer> colWidths = new LinkedHashMap<>();
    private Map<String, Integer> rowHeigths = new LinkedHashMap<>();

    public Map<String, Integer> getColWidths() {
        return colWidths;
    }

    public void setColWidths(Map<String, Integer> colWidths) {
        // Null becomes an empty map, so putColWidth never meets a null map; setRowHeigths does the
        // same for putRowHeigth.
        this.colWidths = colWidths == null ? new LinkedHashMap<>() : colWidths;
    }

    public Map<String, Integer> getRowHeigths() {
        return rowHeigths;
    }

    public void setRowHeigths(Map<String, Integer> rowHeigths) {
        this.rowHeigths = rowHeigths == null ? new LinkedHashMap<>() : rowHeigths;
    }

    public void putColWidth(String col, Integer width) {
        colWidths.put(col, width);
    }

    public void putRowHeigth(String row, Integer height) {
        rowHeigths.put(row, height);
    }
}
