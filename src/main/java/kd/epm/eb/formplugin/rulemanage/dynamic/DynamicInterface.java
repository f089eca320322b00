package kd.epm.eb.formplugin.rulemanage.dynamic;

public interface DynamicInterface {
}
