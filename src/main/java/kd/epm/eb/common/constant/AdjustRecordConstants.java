/*
 * Declares no members, so implementing it adds nothing to a class.
 */
package kd.epm.eb.common.constant;

public interface AdjustRecordConstants {
}
