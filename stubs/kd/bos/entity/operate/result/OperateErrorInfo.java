// Stand-in for the host platform: an error of an operation on one record.
package kd.bos.entity.operate.result;

import java.io.Serializable;

public class OperateErrorInfo implements IOperateInfo, Serializable {
    private static final long serialVersionUID = 1L;

    private String message;
    private Object pkValue;
    private String errorLevel;

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    /** One of the names of ErrorLevel. */
    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    @Override
    public String toString() {
        return (errorLevel == null ? "" : errorLevel + " ") + pkValue + ": " + message;
    }
}
