/*
 * doService loads the data set's facts into one map, then for each rule parses its formula, checks
 * that it assigns to a member reference, and walks every cell OlapFactTable.expand yields for the
 * scope. eval computes the right side at that cell, and the value goes to the target cell both in
 * the facts map and in a batch saved when the rule ends, so later rules read earlier results.
 * setReturnChangeData must be called before doService to narrow what it returns.
 */
package kd.epm.eb.olap.service.biztemplate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.StringExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.olap.impl.store.OlapFactTable;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * Runs rules on the cube's facts (OlapFactTable, in the H2 database) and saves the results.
 * A rule is "target = expression". A member reference names members that replace those of the
 * cell being calculated: "Dim.Member", several joined by ",", e.g. [Metric.Sales] or
 * [Metric.Price,Version.V1]. The rule runs on every cell of the request's range (the combinations
 * of its members); missing facts count as 0. Functions: sum, max, min, abs, round(x, scale).
 */
public class CalcBizTemplate {

    /**
     * When true, doService reports a computed cell only if SaveBizTemplate.sameValue finds it
     * differs from the value already in the facts map; when false, the default, every computed
     * cell is reported.
     */
    private boolean returnChangeData;

    public static CalcBizTemplate newInstance() {
        return new CalcBizTemplate();
    }

    public void setReturnChangeData(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }

    /** Runs the rules in order, each on the results of the ones before; the cells written (only the changed ones when asked). */
    public List<BGCell> doService(AlgoCalcRequest request) {
        Map<String, Set<String>> scope = request.getScope() == null ? new LinkedHashMap<>() : request.getScope();
        // Updated in place below, so old values and member references in later rules see what
        // earlier rules of this call wrote.
        Map<String, Object> facts = OlapFactTable.query(request.getModelId(), request.getDatasetId(), null);
        List<BGCell> written = new ArrayList<>();
        for (RuleDto rule : request.getRules()) {
            // Blank formulas are skipped without error.
            if (rule.getFormulaString() == null || rule.getFormulaString().trim().isEmpty()) {
                continue;
            }
            Parse2RPN parser = new Parse2RPN(rule.getFormulaString());
            parser.parse();
            // Only an assignment to a member reference passes, e.g.
            // [Metric.Sales]=[Metric.Price]*[Metric.Qty]; anything else stops the whole call.
            if (!(parser.getExpr() instanceof BinaryExpr) || !"=".equals(((BinaryExpr) parser.getExpr()).getOperator())
                    || !(((BinaryExpr) parser.getExpr()).getLeft() instanceof MdxMemberExpr)) {
                throw new ParseException(ResManager.loadResFormat("规则公式不是对成员的赋值：%1", "CalcBizTemplate_0", "epm-eb-olap", rule.getFormulaString()));
            }
            BinaryExpr assign = (BinaryExpr) parser.getExpr();
            Map<String, String> target = members(((MdxMemberExpr) assign.getLeft()).getName());
            Map<Map<String, String>, Object> results = new LinkedHashMap<>();
            for (Map<String, String> cell : OlapFactTable.expand(scope)) {
                // The target's members override the scope cell's: cell {Metric=Price, Version=V1}
                // with target Metric.Sales gives {Metric=Sales, Version=V1}.
                Map<String, String> targetCell = new LinkedHashMap<>(cell);
                targetCell.putAll(target);
                // Evaluated at the scope cell, not the target cell, so references in the right
                // side override the scope cell's members.
                Object value = eval(assign.getRight(), cell, facts);
                String key = OlapFactTable.key(targetCell);
                Object old = facts.get(key);
                if (!returnChangeData || !SaveBizTemplate.sameValue(old, value)) {
                    BGCell c = new BGCell();
                    c.setMemberMap(targetCell);
                    c.setValue(value);
                    written.add(c);
                }
                // If the target overrides a dimension the scope spans, several scope cells share
                // one target: with Metric {Price, Qty} and target Metric.Sales, the last value
                // wins here and in facts, while written may hold both.
                results.put(targetCell, value);
                facts.put(key, value);
            }
            OlapFactTable.save(request.getModelId(), request.getDatasetId(), results);
        }
        return written;
    }

    /** The members a reference names: "Dim.Member" pairs joined by ",". */
    private static Map<String, String> members(String reference) {
        // Each part is split at its first dot and trimmed: "Account.A.1" gives Account=A.1; a part
        // with no dot or a leading dot fails, and a repeated dimension keeps its last member.
        Map<String, String> members = new LinkedHashMap<>();
        for (String part : reference.split(",")) {
            int dot = part.indexOf('.');
            if (dot <= 0) {
                throw new ParseException(ResManager.loadResFormat("成员应写作“维度.成员”：%1", "CalcBizTemplate_1", "epm-eb-olap", part));
            }
            members.put(part.substring(0, dot).trim(), part.substring(dot + 1).trim());
        }
        return members;
    }

    /**
     * A member reference returns the fact at the cell with its members overriding, or null when
     * there is none; so a bare reference as the whole right side writes null, while inside
     * arithmetic or a function it counts as 0.
     */
    private static Object eval(IExpress e, Map<String, String> cell, Map<String, Object> facts) {
        if (e instanceof NumberExpr) {
            return ((NumberExpr) e).getValue();
        }
        if (e instanceof StringExpr) {
            return ((StringExpr) e).getName();
        }
        if (e instanceof MdxMemberExpr) {
            Map<String, String> at = new LinkedHashMap<>(cell);
            at.putAll(members(((MdxMemberExpr) e).getName()));
            return facts.get(OlapFactTable.key(at));
        }
        if (e instanceof BinaryExpr) {
            BinaryExpr b = (BinaryExpr) e;
            // Both sides are evaluated before the operator is checked; num counts whatever
            // OlapFactTable.toNumber cannot convert, null included, as 0.
            BigDecimal l = num(eval(b.getLeft(), cell, facts));
            BigDecimal r = num(eval(b.getRight(), cell, facts));
            switch (b.getOperator()) {
                case "+":
                    return l.add(r);
                case "-":
                    return l.subtract(r);
                case "*":
                    return l.multiply(r);
                case "/":
                    // Division by zero yields 0 instead of failing; otherwise ten decimal places,
                    // half up, trailing zeros stripped: 1/3 gives 0.3333333333 and 10/4 gives 2.5.
                    return r.signum() == 0 ? BigDecimal.ZERO : l.divide(r, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                default:
                    throw new ParseException(ResManager.loadResFormat("不支持的运算符：%1", "CalcBizTemplate_2", "epm-eb-olap", b.getOperator()));
            }
        }
        if (e instanceof WordExpr) {
            WordExpr w = (WordExpr) e;
            List<BigDecimal> args = new ArrayList<>();
            for (IExpress a : w.getArgs()) {
                args.add(num(eval(a, cell, facts)));
            }
            // Function names match in any case; max and min of no arguments give 0.
            switch (w.getName().toLowerCase()) {
                case "sum":
                    return args.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                case "max":
                    return args.stream().reduce(BigDecimal::max).orElse(BigDecimal.ZERO);
                case "min":
                    return args.stream().reduce(BigDecimal::min).orElse(BigDecimal.ZERO);
                case "abs":
                    return args.isEmpty() ? BigDecimal.ZERO : args.get(0).abs();
                case "round":
                    // The scale is the second argument's intValue, 0 when absent: round(1.25, 1)
                    // gives 1.3, and a negative scale rounds left of the point, round(1250, -2)
                    // giving 1.3E+3.
                    return args.isEmpty() ? BigDecimal.ZERO
                        : args.get(0).setScale(args.size() > 1 ? args.get(1).intValue() : 0, RoundingMode.HALF_UP);
                default:
                    throw new ParseException(ResManager.loadResFormat("不支持的函数：%1", "CalcBizTemplate_3", "epm-eb-olap", w.getName()));
            }
        }
        throw new ParseException(ResManager.loadResFormat("无法计算：%1", "CalcBizTemplate_4", "epm-eb-olap", e));
    }

    private static BigDecimal num(Object v) {
        BigDecimal n = OlapFactTable.toNumber(v);
        return n == null ? BigDecimal.ZERO : n;
    }
}
