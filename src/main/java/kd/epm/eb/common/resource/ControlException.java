/*
 * A business exception for the budget control interface that keeps an underlying cause; erorrOther
 * builds one whose message is that of the innermost cause.
 */
package kd.epm.eb.common.resource;

import kd.bos.exception.KDBizException;

/**
 * 预算控制接口的异常
 */
public class ControlException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public ControlException(String message, Throwable cause) {
        super(message);
        // The cause is attached after construction, and only when it is non-null.
        if (cause != null) {
            initCause(cause);
        }
    }

    /** 其他错误：包装原异常，消息为其最内层原因的消息 */
    public static ControlException erorrOther(Throwable cause) {
        Throwable root = cause;
        // The walk stops at a cause that refers to itself. E.g. a wrapper caused by an exception
        // with message "timeout" gives message "timeout", and the wrapper stays the cause. A null
        // message falls back to String.valueOf of the innermost throwable, and a null argument
        // gives "null".
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root == null ? null : root.getMessage();
        return new ControlException(message == null ? String.valueOf(root) : message, cause);
    }
}
