/*
 * Declares no fields or methods; DefaultHeaderAreaSetting stores one.
 */
package kd.epm.eb.spread.template.headerarea;

public class HeaderAreaInfo {


}
