package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

public class ExecuteVo {
}
