package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

/** The answer of an Excel add-in call that can fail: whether it succeeded, its message, its data. */
public class ExcelApiOutput {

    private final boolean success;
    private final String message;
    private final Object data;

    /** A success with its data. */
    public ExcelApiOutput(Object data) {
        this.success = true;
        this.message = null;
        this.data = data;
    }

    public ExcelApiOutput(boolean success, String message) {
        this.success = success;
        this.message = message;
        this.data = null;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
