/*
 * Validates one rule row's formula text before it is saved and returns the environment its checks
 * filled in. The text is parsed into an expression tree, and the tree's root must be an assignment
 * (binary expression). The left side's metric is looked up in the model cache to get its data
 * type, and text, enum and date metrics get their own right-side rules. Then the tree checks
 * itself against a CheckEnvironment, and the results are written back into the caller's function
 * and formula maps. Failures surface as KDBizException or ParseException, with messages carrying
 * the 1-based row number.
 */
package kd.epm.eb.formplugin.rulemanage;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.RuleLeftMetContext;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.StringExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.olap.impl.execute.impl.expr.proxy.DateProxy;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless helpers; all members are static and share only the logger.
 */
public class RuleSaveUtils {

    private static final Log log = LogFactory.getLog(RuleSaveUtils.class);

    public static CheckEnvironment checkFormulaFormat(int row, RuleManageRowPojo ruleManageRowPojo, Long modelId, String dimensionNumber,
                                                      Long leftDataSetId, String formulaStr, Map<String, FormulaPojo> formulaPojoMap,
                                                      Map<String, IRuleFunction> functionMap) {
        IExpress expr;
        try {
            // A mismatched bracket throws inside the try, so it is caught below and, being a
            // KDBizException with text, is rewrapped as "row N: mismatched brackets".
            if (ParseUtils.isBalanced(formulaStr)) {
                Parse2RPN parse = new Parse2RPN(formulaStr);
                parse.parse();
                expr = parse.getExpr();
            } else {
                throw new KDBizException(ResManager.loadKDString("存在不匹配的括号，请检查。", "RuleManagePlugin2_132", "epm-eb-formplugin", new Object[0]));
            }
        } catch (Exception e) {
            log.error(e);
            // Only business exceptions with a non-blank message, other than ParseException, keep
            // their own text; parser failures, blank messages and any other exception become the
            // generic "formula input is wrong" message.
            if (e instanceof KDBizException && StringUtils.isNotBlank(e.getMessage()) && !(e instanceof ParseException)) {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则解析错误：%2", "RuleManagePlugin2_126", "epm-eb-formplugin", new Object[]{Integer.valueOf(row + 1), e.getMessage()}));
            } else {
                throw new KDBizException(ResManager.loadResFormat("第%1行规则解析错误：公式输入有误。", "RuleManagePlugin2_109", "epm-eb-formplugin", new Object[]{Integer.valueOf(row + 1)}));
            }
        }
        // The root must be a BinaryExpr because its left side is taken as the assignment target
        // below.
        if (!(expr instanceof BinaryExpr)) {
            throw new ParseException(ResManager.loadResFormat("第%1行规则解析错误：非赋值表达式。请重新设置。", "RuleManagePlugin2_110", "epm-eb-formplugin", new Object[]{row + 1}));
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // 判断左式度量 赋值表达式左侧的变量
        IExpress left = ((BinaryExpr) expr).getLeft();
        RuleLeftMetContext ruleLeftMetContext = new RuleLeftMetContext();
        // Stays NONMONETARY when the left side is not a member expression or its metric member is
        // not in the cache.
        String datatype = MetricDataTypeEnum.NONMONETARY.getIndex();
        // Stays empty unless the left side is an MdxMemberExpr.
        String leftMemKey = "";
        if (left instanceof MdxMemberExpr) {
            String name = ((MdxMemberExpr) left).getName();
            leftMemKey = name;
            // Throws when the name has no FormulaPojo or no metric number can be resolved, so a
            // member on the left must always map to a metric.
            String metMemNum = getLeftMetMemNumber(ruleManageRowPojo, dimensionNumber, formulaPojoMap, name);
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, metMemNum);
            if (member != null) {
                // The member's datatype replaces the default even when it is none of text, enum or
                // date; only those three set a flag.
                String _datatype = member.getPropertyValue("datatype");
                datatype = _datatype;
                if (MetricDataTypeEnum.TEXT.getIndex().equals(_datatype)) {
                    ruleLeftMetContext.setTextMet(true);
                } else if (MetricDataTypeEnum.ENUM.getIndex().equals(_datatype)) {
                    ruleLeftMetContext.setEnumMet(true);
                } else if (MetricDataTypeEnum.DATE.getIndex().equals(_datatype)) {
                    ruleLeftMetContext.setDateMet(true);
                }
            }
        }
        // Runs before doCheck so that text, enum and date violations are reported with their
        // specific messages.
        checkSpecialMetRule(row, dimensionNumber, formulaPojoMap, (BinaryExpr) expr, modelCacheHelper, ruleLeftMetContext);

        CheckEnvironment checkEnvironment = new CheckEnvironment();
        checkEnvironment.setModelId(modelId);
        checkEnvironment.setMainDimNumber(dimensionNumber);
        checkEnvironment.setDataSetId(leftDataSetId);
        checkEnvironment.setFormulaPojoMap(formulaPojoMap);
        checkEnvironment.setFunctionMap(functionMap);
        checkEnvironment.setMetricDataType(datatype);
        checkEnvironment.setLeftMemKey(leftMemKey);
        try {
            // doCheck fills the key maps and the period-shift set in checkEnvironment that are
            // read after it; any failure is reported with its message behind the row prefix.
            expr.doCheck(checkEnvironment);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("第%1行规则解析错误：%2", "RuleManagePlugin2_126", "epm-eb-formplugin", new Object[]{Integer.valueOf(row + 1), e.getMessage()}));
        }

        // 按检查结果设置函数对象引用的成员 refMemKey
        if (MapUtils.isNotEmpty(checkEnvironment.getFunKeyRefMemKeyMap())) {
            for (Map.Entry<String, String> entry : checkEnvironment.getFunKeyRefMemKeyMap().entrySet()) {
                // Each function key reported by the check is expected to exist in functionMap; get
                // would return null for an absent key.
                functionMap.get(entry.getKey()).setValue("refMemKey", entry.getValue());
            }
        }
        // 按检查结果重新设置公式成员的聚合方式
        if (MapUtils.isNotEmpty(checkEnvironment.getMemberAggTypeMap())) {
            for (Map.Entry<String, Integer> entry : checkEnvironment.getMemberAggTypeMap().entrySet()) {
                // Replaces the aggregation type the caller set with the one the check decided.
                formulaPojoMap.get(entry.getKey()).setAggType(entry.getValue());
            }
        }
        // 标记含期间偏移的公式成员
        if (!checkEnvironment.getHasPeriodShiftMemberSet().isEmpty()) {
            for (String memberKey : checkEnvironment.getHasPeriodShiftMemberSet()) {
                // Only sets the flag to true; members not in the set keep whatever value they
                // already had.
                formulaPojoMap.get(memberKey).setPeriodShift(true);
            }
        }
        return checkEnvironment;
    }

    /**
     *  左式为文本或枚举度量时，右式不能使用 +-/* 等操作符，右式度量必须为文本或枚举类型；
     *  左式为日期度量时，右式不能使用操作符，字符串必须为合法日期，右式度量必须为日期类型。
     */
    public static void checkSpecialMetRule(int row, String dimensionNumber, Map<String, FormulaPojo> formulaPojoMap, BinaryExpr expr, IModelCacheHelper modelCacheHelper, RuleLeftMetContext leftMetText) {
        // The flags come from the left metric's datatype; when none is set (for example a numeric
        // metric) nothing is checked.
        boolean dateMet = leftMetText.isDateMet();
        // 公式，右式单独判断
        if (leftMetText.isTextMet() || leftMetText.isEnumMet() || dateMet) {
            IExpress right = expr.getRight();
            boolean textOrEnumMet = leftMetText.isTextMet() || leftMetText.isEnumMet();
            if (textOrEnumMet) {
                // 单独判断，右侧不可为运算符
                if (right instanceof BinaryExpr) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则解析错误：非数值类的业务规则，不允许使用运算符。", "RuleManagePlugin2_136", "epm-eb-formplugin", new Object[]{row + 1}));
                }
            }
            if (dateMet){
                if (right instanceof BinaryExpr) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行规则解析错误：非数值类的业务规则，不允许使用运算符。", "RuleManagePlugin2_136", "epm-eb-formplugin", new Object[]{row + 1}));
                }
                // Only literal strings are date-checked; DateProxy signals an unparseable date by
                // a null OADate.
                if (right instanceof StringExpr) {
                    String name = ((StringExpr) right).getName();
                    DateExpr dateExpr = DateProxy.parse2StringExpr(name);
                    if (dateExpr.getOADate() == null) {
                        throw new KDBizException(ResManager.loadResFormat("第%1行规则解析错误：日期格式不正确。", "RuleManagePlugin2_141", "epm-eb-formplugin", new Object[]{row + 1}));
                    }
                }
            }

            // Shared by text, enum and date rules: the right-side member's metric is found, and
            // its datatype is compared with what the left side needs.
            if (right instanceof MdxMemberExpr) {
                String name = ((MdxMemberExpr) right).getName();
                FormulaPojo formulaPojo = formulaPojoMap.get(name);
                if (formulaPojo == null) {
                    throw new ParseException(ResManager.loadKDString("输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin", new Object[0]));
                }
                String metMemNum = "";
                // With Metric as the main dimension, the formula member itself is the metric
                // member.
                if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumber)) {
                    metMemNum = formulaPojo.getNumberString();
                } else {
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                        // Otherwise the first non-main member of the metric dimension is used;
                        // later ones are ignored.
                        Optional<FormulaMembPojo> firstMemPojo = notMainMemberList.stream().filter(pojo -> SysDimensionEnum.Metric.getNumber().equals(pojo.getDimNumber())).findFirst();
                        if (firstMemPojo.isPresent()) {
                            FormulaMembPojo formulaMembPojo = firstMemPojo.get();
                            metMemNum = formulaMembPojo.getNumberString();
                        }
                    }
                }
                // When no metric number is found or the member is absent from the cache, the
                // datatype comparison is skipped rather than failed.
                if (StringUtils.isNotBlank(metMemNum)) {
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, metMemNum);
                    if (member != null) {
                        String _datatype = member.getPropertyValue("datatype");
                        if (textOrEnumMet) {
                            if (!MetricDataTypeEnum.TEXT.getIndex().equals(_datatype) && !MetricDataTypeEnum.ENUM.getIndex().equals(_datatype)) {
                                throw new KDBizException(ResManager.loadResFormat("第%1行规则解析错误：文本或者枚举赋值的业务规则，右等式的度量必须为文本或者枚举类型。",
                                        "RuleManagePlugin2_137", "epm-eb-formplugin", new Object[]{row + 1}));
                            }
                        }
                        if (dateMet) {
                            if (!MetricDataTypeEnum.DATE.getIndex().equals(_datatype)) {
                                throw new KDBizException(ResManager.loadResFormat("第%1行规则解析错误：日期赋值的业务规则，右等式的度量必须为日期类型。",
                                        "RuleManagePlugin2_139", "epm-eb-formplugin", new Object[]{row + 1}));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the metric member number the left side assigns to. Under a Metric main dimension it
     * is the formula member's own number; otherwise it is taken from the row's metric rule range.
     * Throws ParseException for an unknown name or when no number results.
     */
    public static String getLeftMetMemNumber(RuleManageRowPojo ruleManageRowPojo, String dimensionNumber, Map<String, FormulaPojo> formulaPojoMap, String name) {
        FormulaPojo formulaPojo = formulaPojoMap.get(name);
        if (formulaPojo == null) {
            throw new ParseException(ResManager.loadKDString("输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin", new Object[0]));
        }
        String metMemNum = "";
        if (SysDimensionEnum.Metric.getNumber().equals(dimensionNumber)) {
            metMemNum = formulaPojo.getNumberString();
        } else {
            List<RuleRangePojo> ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();
            // Only the first range whose dimension number is Metric is used.
            Optional<RuleRangePojo> findMetDimRange = ruleRangePojoList.stream().filter(ruleRangePojo1 -> SysDimensionEnum.Metric.getNumber().equals(ruleRangePojo1.getNumberString())).findFirst();
            if (findMetDimRange.isPresent()) {
                RuleRangePojo ruleRangePojo = findMetDimRange.get();
                // Takes the first member of that range, so the range's member list must not be
                // empty.
                RuleRangMemberPojo ruleRangMemberPojo = ruleRangePojo.getRuleRangMemberPojoList().get(0);
                metMemNum = ruleRangMemberPojo.getNumberString();
            }
        }
        // Blank when no metric range exists or the chosen member has no number; both are treated
        // as "choose a left-side metric member".
        if (StringUtils.isBlank(metMemNum)) {
            throw new ParseException(ResManager.loadKDString("请选择左式度量成员。", "RuleManagePlugin2_135", "epm-eb-formplugin", new Object[0]));
        }
        return metMemNum;
    }
}
