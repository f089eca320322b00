package kd.epm.eb.formplugin.rulemanage;

public class RelationGraphUtils {
}
