package kd.epm.eb.olap.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.store.OlapFactTable;

/** Which business rules apply to a cell of a report. */
public class ShowBizRuleUtils {

    /**
     * Whether a rule whose targets are leftMembers (dimension to members) writes the cell: every
     * target dimension holds the cell's member, and the cell is a leaf (or not) as the rule asks.
     */
    public static boolean hasRelationBoolean(Map<String, String> cellMembers, Map<String, Set<String>> leftMembers, boolean cellIsLeaf,
            LeafFeature leafFeature) {
        if (leafFeature == LeafFeature.LEAF && !cellIsLeaf || leafFeature == LeafFeature.NOTLEAF && cellIsLeaf) {
            return false;
        }
        if (leftMembers == null || cellMembers == null) {
            return false;
        }
        for (Map.Entry<String, Set<String>> e : leftMembers.entrySet()) {
            if (e.getValue() == null || e.getValue().isEmpty()) {
                continue;
            }
            String member = cellMembers.get(e.getKey());
            if (member == null || !e.getValue().contains(member)) {
                return false;
            }
        }
        return true;
    }

    /** The same with the engine's leaf feature (the one a rule holds). */
    public static boolean hasRelationBoolean(Map<String, String> cellMembers, Map<String, Set<String>> leftMembers, boolean cellIsLeaf,
            kd.epm.eb.algo.olap.LeafFeature leafFeature) {
        return hasRelationBoolean(cellMembers, leftMembers, cellIsLeaf, leafFeature == null ? null : LeafFeature.of(leafFeature.getNumber()));
    }

    /** Whether a member of the cell is virtual (its "virtual" property set): no rule writes such cells. */
    public static boolean containVirtualMemberBoolean(Map<String, String> cellMembers, IModelCacheHelper cache) {
        for (Map.Entry<String, String> e : cellMembers.entrySet()) {
            Member m = cache.getMember(e.getKey(), null, e.getValue());
            Object virtual = m == null ? null : m.getPropertyValue("virtual");
            if ("1".equals(String.valueOf(virtual)) || Boolean.TRUE.equals(virtual)) {
                return true;
            }
        }
        return false;
    }

    /** Whether every member of the cell is a leaf. */
    public static boolean leafBoolean(Map<String, String> cellMembers, IModelCacheHelper cache, Long viewId) {
        for (Map.Entry<String, String> e : cellMembers.entrySet()) {
            Member m = cache.getMember(e.getKey(), viewId, e.getValue());
            if (m != null && !m.isLeaf()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first enabled business rule of the model (of the business model's range, when one is given)
     * that writes the cell (its targets hold the cell's members, as leaf or not as it asks); null
     * when none does, or when the cell has a virtual member and the rule asks for leaves.
     */
    public static ReportShowBizRuleBo getReportShowBizRuleBo(Map<String, String> cellMembers, Long modelId, Long bizModelId) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Object range = bizModelId != null ? bizModelId : new QFilter("model", "=", modelId);
        boolean cellIsLeaf = leafBoolean(cellMembers, cache, null);
        for (RuleDto rule : RuleService.getInstance().listRule(range, true, null)) {
            if (hasRelationBoolean(cellMembers, rule.getLeftMembers(), cellIsLeaf, rule.getLeafFeature())) {
                if (containVirtualMemberBoolean(cellMembers, cache) && rule.getLeafFeature() == kd.epm.eb.algo.olap.LeafFeature.LEAF) {
                    return null;
                }
                ReportShowBizRuleBo bo = new ReportShowBizRuleBo();
                bo.setId(rule.getId());
                bo.setNumber(rule.getNumber());
                bo.setName(rule.getName());
                return bo;
            }
        }
        return null;
    }

    /**
     * The cells of the cube at a cell: with leafMemberBoolean those below it (each member's
     * leaves), else the cell; the facts of the cell's data set (its account member's), each with
     * its value as text. With an analysis context the canvas box's analysis cube of that data set
     * (eb_analysiscanvas_dataset of the canvas, box and data set) is read instead when the box has
     * one: its facts stand under the cube's id.
     */
    public static List<CellPojo> getCellPojoList(OlapPojo olapPojo, AnalysisContext analysisContext) {
        Long modelId = olapPojo.getModelIdLong();
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Set<String>> scope = new LinkedHashMap<>();
        olapPojo.getDimensionAndMemberNumberMap().forEach((dim, number) -> {
            Member member = cache.getMember(dim, null, number);
            Set<String> members = new LinkedHashSet<>();
            if (olapPojo.isLeafMemberBoolean() && member != null && !member.isLeaf()) {
                members.addAll(cache.getLeafOfNumbers(member));
            } else {
                members.add(number);
            }
            scope.put(dim, members);
        });
        List<CellPojo> cells = new ArrayList<>();
        String account = olapPojo.getDimensionAndMemberNumberMap().get(SysDimensionEnum.Account.getNumber());
        Member accountMember = account == null ? null : cache.getMember(SysDimensionEnum.Account.getNumber(), null, account);
        if (accountMember == null || accountMember.getDatasetId() == null) {
            return cells;
        }
        Long datasetId = accountMember.getDatasetId();
        if (analysisContext != null) {
            DynamicObject cube = QueryServiceHelper.queryOne("eb_analysiscanvas_dataset", "id", new QFilter("canvas", "=", analysisContext.getAnalysisCanvasId())
                    .and("box", "=", analysisContext.getAnalysisBoxId()).and("dataset", "=", datasetId).toArray());
            if (cube != null) {
                datasetId = cube.getLong("id");
            }
        }
        OlapFactTable.query(modelId, datasetId, scope).forEach((key, value) ->
                cells.add(new CellPojo(OlapFactTable.members(key), text(value))));
        return cells;
    }

    /**
     * The rule as the report shows it on a cell: its formula and functions, its target on the cell
     * (left member) and each member it reads there (right members: the cell with the reference's
     * members in place), with their figures in the rule's data set; a right member can be traced
     * back when a rule writes it.
     */
    public static ReportShowBizRuleBo createReportShowBizRuleBo(long modelId, Long templateId, Map<String, String> cellMembers, RuleDto ruleDto,
            AnalysisContext analysisContext) {
        ReportShowBizRuleBo bo = new ReportShowBizRuleBo();
        bo.setId(ruleDto.getId());
        bo.setNumber(ruleDto.getNumber());
        bo.setName(ruleDto.getName());
        bo.setFormulaString(ruleDto.getFormulaString());
        bo.setLeftMemberCollect(ruleDto.getLeftMembers());
        bo.setLeftDataSetId(ruleDto.getDataSetId());
        bo.setViewMap(ruleDto.getViewMap());
        bo.setAnalysisContext(analysisContext);
        bo.setFuncValueMap(new HashMap<>());
        bo.setShowInPageFuncValueMap(new HashMap<>());
        BinaryExpr assign = (BinaryExpr) new Parse2RPN(ruleDto.getFormulaString()).parse();
        bo.setLeftMember(memberBo(modelId, ((MdxMemberExpr) assign.getLeft()).getName(), cellMembers, ruleDto.getLeftMembers(), ruleDto, false));
        List<ReportShowBizRuleMemberBo> rightMembers = new ArrayList<>();
        ruleDto.getRightMembers().forEach((key, members) -> {
            Map<String, String> cell = new LinkedHashMap<>(cellMembers);
            members.forEach((dim, numbers) -> cell.put(dim, numbers.iterator().next()));
            rightMembers.add(memberBo(modelId, key, cell, members, ruleDto, getReportShowBizRuleBo(cell, modelId, ruleDto.getBizCtrlRangeId()) != null));
        });
        bo.setRightMembers(rightMembers);
        List<RuleFunction> functions = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_rulefunctionsentity", "functiontype,functionkey,functioninfostr",
                new QFilter("ruleid", "=", ruleDto.getId()).toArray())) {
            functions.add(RuleFunctionFactory.getFunction(row.getString("functionkey"), row.getString("functioninfostr"), row.getString("functiontype")));
        }
        bo.setFunction(functions);
        return bo;
    }

    private static ReportShowBizRuleMemberBo memberBo(long modelId, String key, Map<String, String> cell, Map<String, Set<String>> members,
            RuleDto ruleDto, boolean canTraceBack) {
        ReportShowBizRuleMemberBo member = new ReportShowBizRuleMemberBo(MdxMemberExpr.panelKey(key), cell, members, ruleDto.getDataSetId(), canTraceBack);
        // The data set's cube names a cell by the data set's dimensions.
        Map<String, String> cubeCell = new LinkedHashMap<>();
        for (String dim : ModelCacheContext.getOrCreate(modelId).getDimensionNums(ruleDto.getDataSetId())) {
            cubeCell.put(dim, cell.get(dim));
        }
        Object value = OlapFactTable.get(modelId, ruleDto.getDataSetId(), cubeCell.isEmpty() ? cell : cubeCell);
        member.setValue(value);
        member.setOriginValueObject(value);
        return member;
    }

    private static String text(Object value) {
        return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }
}
