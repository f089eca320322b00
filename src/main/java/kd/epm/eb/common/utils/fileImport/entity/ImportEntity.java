package kd.epm.eb.common.utils.fileImport.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** What an import template sheet shows: its name, title, notes and columns (column index to header). */
public class ImportEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String templateName;
    private String sheetTitle;
    private String sheetNotes;
    private Map<String, Header> sheetHeaderMap = new LinkedHashMap<>();
    private Map<Integer, String[]> comboBoxList = new LinkedHashMap<>();

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getSheetTitle() {
        return sheetTitle;
    }

    public void setSheetTitle(String sheetTitle) {
        this.sheetTitle = sheetTitle;
    }

    public String getSheetNotes() {
        return sheetNotes;
    }

    public void setSheetNotes(String sheetNotes) {
        this.sheetNotes = sheetNotes;
    }

    public Map<String, Header> getSheetHeaderMap() {
        return sheetHeaderMap;
    }

    public void setSheetHeaderMap(Map<String, Header> sheetHeaderMap) {
        this.sheetHeaderMap = sheetHeaderMap;
    }

    /** The choices of the columns that offer a list (column index to choices). */
    public Map<Integer, String[]> getComboBoxList() {
        return comboBoxList;
    }
}
