package kd.epm.eb.olap.service.view.valid;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The result of checking what an import read: an error of the whole (errMsg) and the errors of its
 * rows, by row index (as text); ok when there is none.
 */
public class ValidResult<T> {
    private final String errMsg;
    private final Map<String, T> validResultMap = new LinkedHashMap<>();

    public ValidResult() {
        this(null);
    }

    public ValidResult(String errMsg) {
        this.errMsg = errMsg;
    }

    public boolean isOk() {
        return (errMsg == null || errMsg.isEmpty()) && validResultMap.isEmpty();
    }

    public String getErrMsg() {
        return errMsg;
    }

    /** The errors of the rows, by row index. */
    public Map<String, T> getValidResultMap() {
        return validResultMap;
    }
}
