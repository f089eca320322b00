/*
 * Carries one import run's parameters, result, current line and failed main-table ids between the
 * import steps; the getters return the very objects that were set, so a step that changes the
 * current line or the error set changes it for every step.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.HashSet;

/**
 * The state of one model import run: its parameters, its result, the line it works on and the
 * main-table ids that failed.
 */
public class DataModelInnerParam {

    private DataModelImportParam importParam;
    private DataModelImportResult result;
    private DataModelCurrentLine currentLine;
    /**
     * Null or empty means nothing to delete. DMDataCheckFile converts each entry with
     * IDUtils.toLong, deletes those records only when skipping erroneous data, then clears this
     * set.
     */
    private HashSet<Object> curMainTableErrIds;

    public DataModelImportParam getImportParam() {
        return importParam;
    }

    public void setImportParam(DataModelImportParam importParam) {
        this.importParam = importParam;
    }

    public DataModelImportResult getResult() {
        return result;
    }

    public void setResult(DataModelImportResult result) {
        this.result = result;
    }

    public DataModelCurrentLine getCurrentLine() {
        return currentLine;
    }

    public void setCurrentLine(DataModelCurrentLine currentLine) {
        this.currentLine = currentLine;
    }

    public HashSet<Object> getCurMainTableErrIds() {
        return curMainTableErrIds;
    }

    public void setCurMainTableErrIds(HashSet<Object> curMainTableErrIds) {
        this.curMainTableErrIds = curMainTableErrIds;
    }
}
