package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

public class ReportShowBizRuleDynamicInterfaceImpl {
}
