package kd.epm.eb.formplugin.utils.BizRuleGroup;

public class DataSetTreeCommon {
}
