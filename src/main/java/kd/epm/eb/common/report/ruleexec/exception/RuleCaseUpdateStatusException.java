/*
 * Unchecked exception built only from a message, so methods need not declare it.
 */
package kd.epm.eb.common.report.ruleexec.exception;

public class RuleCaseUpdateStatusException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RuleCaseUpdateStatusException(String message) {
        super(message);
    }
}
