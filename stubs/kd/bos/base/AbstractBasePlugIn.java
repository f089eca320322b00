// Stand-in for the host platform: the base of the plug-ins of base-data forms (a form plug-in here).
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
