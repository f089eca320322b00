/*
 * Unchecked exception taking only a message, so it passes up without throws declarations.
 */
package kd.epm.eb.common.report.ruleexec.exception;

public class TooMuchNumberException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TooMuchNumberException(String message) {
        super(message);
    }
}
