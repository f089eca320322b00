package kd.epm.eb.formplugin.rulemanage.utils;

public class RuleRefMember {
}
