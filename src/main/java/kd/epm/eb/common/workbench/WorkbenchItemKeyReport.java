/*
 * Declares an empty interface with no constants or methods.
 */
package kd.epm.eb.common.workbench;

public interface WorkbenchItemKeyReport {
}
