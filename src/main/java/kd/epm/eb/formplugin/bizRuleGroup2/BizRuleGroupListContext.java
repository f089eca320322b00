/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

public class BizRuleGroupListContext {
}
