package kd.epm.eb.olap.impl.execute.dao;

import java.util.List;
import kd.epm.eb.common.f7.FormulaCondition;

public class RuleManageJsonUtil {

    public static List<FormulaCondition> getConditions2(String arg0) {
        throw new UnsupportedOperationException("getConditions2");
    }

    public static List<FormulaCondition> getConditions2(Object arg0) {
        throw new UnsupportedOperationException("getConditions2");
    }

    public static void writeValueAsString(List<FormulaCondition> arg0) {
        throw new UnsupportedOperationException("writeValueAsString");
    }
}
