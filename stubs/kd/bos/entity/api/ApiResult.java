// Stand-in for the host platform: the answer of a web API: success, error code, message and data.
package kd.bos.entity.api;

import java.io.Serializable;

public class ApiResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode("0");
        result.setData(data);
        return result;
    }

    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        result.setErrorCode("1");
        result.setMessage(message);
        return result;
    }

    public static ApiResult ex(Exception e) {
        ApiResult result = fail(e.getMessage());
        result.setErrorCode(e.getClass().getName());
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "ApiResult{success=" + success + ", errorCode=" + errorCode + ", message=" + message + ", data=" + data + "}";
    }
}
