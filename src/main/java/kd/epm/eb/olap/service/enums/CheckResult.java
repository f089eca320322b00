/*
 * Two constants, OlapCalc and AlgoCalc, with no fields or methods.
 */
package kd.epm.eb.olap.service.enums;

public enum CheckResult {

    OlapCalc, AlgoCalc;
}
