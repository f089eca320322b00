// Stand-in for the host platform: the platform's unchecked exception, with an error code.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        String message = errorCode == null ? null : errorCode.getMessage();
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            return MessageFormat.format(message, args);
        } catch (IllegalArgumentException e) {
            return message;
        }
    }
}
