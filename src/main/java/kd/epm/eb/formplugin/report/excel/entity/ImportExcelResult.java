package kd.epm.eb.formplugin.report.excel.entity;

/**
 * What an import of report data returns: a code and its data (the result map, or the exception
 * that stopped it).
 */
public class ImportExcelResult {

    private String code;
    private Object data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
