package kd.epm.eb.common.applyTemplate.entity.dto;

import java.util.List;
import java.util.Map;

public class DimRangeImportTemplate {
    private String fileName;
    private List<Map<String, String>> headerMapList;
    private int maxCol;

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
