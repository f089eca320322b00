/*
 * Unchecked exception with only the default constructor, so it carries no message.
 */
package kd.epm.eb.common.report.excel.exception;

public class KDEpmExportCancelException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
