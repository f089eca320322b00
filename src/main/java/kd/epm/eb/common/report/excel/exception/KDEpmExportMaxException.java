/*
 * Unchecked. ExportExceptionHelper.judgeMaxExportSize throws it when an export exceeds its limit.
 */
package kd.epm.eb.common.report.excel.exception;

public class KDEpmExportMaxException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDEpmExportMaxException(String message) {
        super(message);
    }
}
