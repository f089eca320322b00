/*
 * Has no members, so implementing it contributes nothing.
 */
package kd.epm.eb.common.constant;

public interface ReportQueryDesignerConstant {
}
