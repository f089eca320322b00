package kd.epm.eb.formplugin.control;

public class RuleControlListPlugin {
}
