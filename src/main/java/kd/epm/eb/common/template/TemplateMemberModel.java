/*
 * Declares a class with no fields or methods, so an instance carries no data.
 */
package kd.epm.eb.common.template;

public class TemplateMemberModel {
}
