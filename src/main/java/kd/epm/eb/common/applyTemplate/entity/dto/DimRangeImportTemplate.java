package kd.epm.eb.common.applyTemplate.entity.dto;

import java.util.List;
import java.util.Map;

/**
 * The import template of the apply template's dimension ranges: the file name, the header cells
 * (each a map of colIndex, rowIndex, value, and for a dimension column its number and id) and the
 * index of the last column (the status).
 */
public class DimRangeImportTemplate {
    private String fileName;
    private List<Map<String, String>> headerMapList;
    private int maxCol;

    public DimRangeImportTemplate(String fileName, List<Map<String, String>> headerMapList, int maxCol) {
        this.fileName = fileName;
        this.headerMapList = headerMapList;
        this.maxCol = maxCol;
    }

    public String getFileName() {
        return fileName;
    }

    public List<Map<String, String>> getHeaderMapList() {
        return headerMapList;
    }

    public int getMaxCol() {
        return maxCol;
    }
}
