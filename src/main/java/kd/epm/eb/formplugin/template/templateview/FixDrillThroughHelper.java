package kd.epm.eb.formplugin.template.templateview;

public class FixDrillThroughHelper {
}
