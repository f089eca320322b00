package kd.epm.eb.budget.formplugin;

public class BcmBasePluginUtil {
}
