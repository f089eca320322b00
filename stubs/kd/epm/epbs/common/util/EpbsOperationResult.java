// Stand-in for the suite's shared services: the result of an operation: success, a message and data.
package kd.epm.epbs.common.util;

import java.io.Serializable;

public class EpbsOperationResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success;
    private String msg;
    private T data;

    public EpbsOperationResult(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
