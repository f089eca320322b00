// Stand-in for the host platform: Plugin.
package kd.bos.entity.plugin;

public class Plugin {
}
