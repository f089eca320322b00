/*
 * Declares a class in the main-sub package with no fields or methods.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

public class DMMainSubExportJsonService {
}
