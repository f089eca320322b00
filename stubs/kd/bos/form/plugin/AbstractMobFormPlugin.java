// Stand-in for the host platform: abstract mob form plugin.
package kd.bos.form.plugin;

public class AbstractMobFormPlugin {
}
