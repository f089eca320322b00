/*
 * Chooses OlapCalc only when the formula parses and its whole tree passes isSimple; a missing rule
 * or formula, or any runtime failure while parsing or checking, gives AlgoCalc.
 */
package kd.epm.eb.olap.service;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.utils.rule.FunctionServiceHelper;
import kd.epm.eb.olap.service.enums.CheckResult;

/** Decides how a rule is calculated: simple arithmetic on members runs in the cube (OlapCalc), the rest by the algorithm engine (AlgoCalc). */
public class CheckRuleSimpleUtils {

    public static CheckResult check(IModelCacheHelper modelCache, RuleDto rule) {
        if (rule == null || rule.getFormulaString() == null) {
            return CheckResult.AlgoCalc;
        }
        try {
            Parse2RPN parser = new Parse2RPN(rule.getFormulaString());
            parser.parse();
            return isSimple(parser.getExpr()) ? CheckResult.OlapCalc : CheckResult.AlgoCalc;
        } catch (RuntimeException e) {
            return CheckResult.AlgoCalc;
        }
    }

    /**
     * Walks the tree recursively: member and number leaves pass, a binary node ("=" included)
     * passes when both sides do, and a call passes when its name is a known function and each
     * argument passes. Texts fail, and so does a word whose name is not a known function. So "[A]
     * = [B] * 2" runs in the cube, while "[A] = round([B], 'x')" does not.
     */
    private static boolean isSimple(IExpress e) {
        if (e instanceof MdxMemberExpr || e instanceof NumberExpr) {
            return true;
        }
        if (e instanceof BinaryExpr) {
            return isSimple(((BinaryExpr) e).getLeft()) && isSimple(((BinaryExpr) e).getRight());
        }
        if (e instanceof WordExpr) {
            if (!FunctionServiceHelper.isFunctionKey(((WordExpr) e).getName())) {
                return false;
            }
            for (IExpress a : ((WordExpr) e).getArgs()) {
                if (!isSimple(a)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
