/*
 * Declares ExportTemplatePlugin, a public class with no fields or methods.
 */
package kd.epm.eb.formplugin.templateImport;

public class ExportTemplatePlugin {
}
