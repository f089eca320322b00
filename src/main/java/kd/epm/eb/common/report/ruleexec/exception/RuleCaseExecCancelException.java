/*
 * Unchecked. RuleCaseExecExceptionHelper.judgeTaskCancel throws it for a task log id marked
 * cancelled.
 */
package kd.epm.eb.common.report.ruleexec.exception;

public class RuleCaseExecCancelException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RuleCaseExecCancelException(String message) {
        super(message);
    }
}
