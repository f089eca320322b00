// Stand-in for the host platform: the base class of a mobile bill form's plug-ins.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractMobBillPlugIn extends AbstractFormPlugin {
}
