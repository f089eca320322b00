package kd.epm.eb.control.utils;

public class BgControlRuleUtils {
}
