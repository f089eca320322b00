/*
 * Carries a DynamicAlertPojo up the stack as an unchecked exception.
 */
package kd.epm.eb.common.pojo;

/**
 * 要以动态提示框告知用户的异常，带提示框的内容
 */
public class DynamicAlertException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final DynamicAlertPojo dynamicAlertPojo;

    public DynamicAlertException(DynamicAlertPojo dynamicAlertPojo) {
        // A null pojo is allowed and leaves the message null; otherwise the message is the pojo's
        // message as it stands at construction.
        super(dynamicAlertPojo == null ? null : dynamicAlertPojo.getMessageString());
        this.dynamicAlertPojo = dynamicAlertPojo;
    }

    public DynamicAlertPojo getDynamicAlertPojo() {
        return dynamicAlertPojo;
    }
}
