package kd.epm.eb.olap.impl.execute.dao;

public class RuleManageJsonUtil {


}
