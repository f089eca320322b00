/*
 * Declares an empty helper class with no fields or methods.
 */
package kd.epm.eb.formplugin.erp.helper;

public class WizardHelper {
}
