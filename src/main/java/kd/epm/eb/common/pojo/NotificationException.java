/*
 * An unchecked exception that carries only a message. Being a RuntimeException, it needs no throws
 * clause on the methods that throw it.
 */
package kd.epm.eb.common.pojo;

/**
 * 要以通知告知用户的异常；消息即通知内容
 */
public class NotificationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotificationException(String message) {
        super(message);
    }
}
