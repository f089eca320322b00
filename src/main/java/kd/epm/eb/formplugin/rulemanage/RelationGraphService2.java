package kd.epm.eb.formplugin.rulemanage;

public class RelationGraphService2 {
}
