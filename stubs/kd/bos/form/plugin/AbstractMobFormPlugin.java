// Stand-in for the host platform: the base class of plug-ins of mobile forms.
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
