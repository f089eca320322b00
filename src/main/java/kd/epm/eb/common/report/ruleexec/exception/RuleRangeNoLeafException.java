/*
 * Unchecked exception with just a message constructor, so methods need not declare it.
 */
package kd.epm.eb.common.report.ruleexec.exception;

public class RuleRangeNoLeafException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RuleRangeNoLeafException(String message) {
        super(message);
    }
}
