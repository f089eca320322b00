/*
 * Declares a bare parameter type that has no fields or methods.
 */
package kd.epm.eb.common.adjrecord;

public class AdjustRecordParam {
}
