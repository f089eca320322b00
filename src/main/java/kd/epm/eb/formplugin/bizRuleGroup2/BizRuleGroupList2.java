package kd.epm.eb.formplugin.bizRuleGroup2;

public abstract class BizRuleGroupList2 extends kd.bos.list.plugin.AbstractListPlugin {
}
