/*
 * Unchecked. ExportExceptionHelper.judgeExportCancel throws it once an export passes its deadline.
 */
package kd.epm.eb.common.report.excel.exception;

public class KDEpmExportTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDEpmExportTimeoutException(String message) {
        super(message);
    }
}
