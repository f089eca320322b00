package kd.epm.eb.formplugin.approveBill;

import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * The plug-in of the approval bill's edit page; the report pages name it (getPluginName) as the
 * plug-in that hears the answer of the reject page they open for the bill.
 */
public class ApproveBillEditPlugin extends AbstractFormPlugin {
}
