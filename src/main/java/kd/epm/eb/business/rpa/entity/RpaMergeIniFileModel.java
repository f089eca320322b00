/*
 * A mutable holder for three collections that are filled in place. The getters return the live
 * list and maps, so callers add to them directly, while the setters replace them with whatever is
 * passed, null included.
 */
package kd.epm.eb.business.rpa.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the INI files of one export share: the file list, the sheet names and the table links.
 */
public class RpaMergeIniFileModel {

    private List<String> fileList = new ArrayList<>();
    /**
     * A LinkedHashMap keeps insertion order, so anything that iterates these maps sees the keys in
     * the order they were first put.
     */
    private Map<String, String> sheetMap = new LinkedHashMap<>();
    private Map<String, String> nexusMap = new LinkedHashMap<>();

    public List<String> getFileList() {
        return fileList;
    }

    public void setFileList(List<String> fileList) {
        this.fileList = fileList;
    }

    public Map<String, String> getSheetMap() {
        return sheetMap;
    }

    public void setSheetMap(Map<String, String> sheetMap) {
        this.sheetMap = sheetMap;
    }

    public Map<String, String> getNexusMap() {
        return nexusMap;
    }

    public void setNexusMap(Map<String, String> nexusMap) {
        this.nexusMap = nexusMap;
    }
}
