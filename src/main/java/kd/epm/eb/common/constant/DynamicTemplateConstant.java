/*
 * Declares no members; implementing it adds nothing to a class.
 */
package kd.epm.eb.common.constant;

public interface DynamicTemplateConstant {
}
