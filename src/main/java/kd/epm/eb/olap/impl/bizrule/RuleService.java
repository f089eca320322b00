package kd.epm.eb.olap.impl.bizrule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.olap.service.LeafFeature;

/** Reads business rules (entity eb_bizruleset) from the data store. */
public class RuleService {

    static final String RULE_ENTITY = "eb_bizruleset";
    private static final String FIELDS = "id,number,name,model,bizctrlrangeid,formulastring,status,maindimensionid,executerange,usescope";
    private static final RuleService INSTANCE = new RuleService();

    public static RuleService getInstance() {
        return INSTANCE;
    }

    /**
     * The rules of a business control range (a Long), or of a filter (a QFilter), or all rules
     * (null); only enabled ones when enabledOnly is true; only the given ids when ids is not null.
     */
    public List<RuleDto> listRule(Object rangeOrFilter, Boolean enabledOnly, List<Long> ids) {
        List<QFilter> filters = new ArrayList<>();
        if (rangeOrFilter instanceof QFilter) {
            filters.add((QFilter) rangeOrFilter);
        } else if (rangeOrFilter != null) {
            filters.add(new QFilter("bizctrlrangeid", "=", Long.valueOf(rangeOrFilter.toString())));
        }
        if (Boolean.TRUE.equals(enabledOnly)) {
            filters.add(new QFilter("status", "=", "1"));
        }
        if (ids != null) {
            filters.add(new QFilter("id", "in", ids));
        }
        List<RuleDto> rules = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(RULE_ENTITY, FIELDS, filters.toArray(new QFilter[0]), "number")) {
            rules.add(toDto(row));
        }
        return rules;
    }

    private static RuleDto toDto(DynamicObject row) {
        RuleDto dto = new RuleDto(row.getLong("id"), row.getString("number"), row.getString("name"));
        dto.setModelId(row.getLong("model"));
        dto.setBizCtrlRangeId(row.getLong("bizctrlrangeid"));
        // The rule's data set: that of its business model.
        List<Long> dataSets = DatasetServiceHelper.getDataSetIdByBusModelIds(Collections.singletonList(dto.getBizCtrlRangeId()));
        dto.setDataSetId(dataSets.isEmpty() ? null : dataSets.get(0));
        dto.setFormulaString(referenced(dto.getId(), row.getString("formulastring")));
        dto.setStatus("1".equals(row.getString("status")));
        dto.setMainDimensionId(row.getLong("maindimensionid"));
        dto.setLeafFeature(kd.epm.eb.algo.olap.LeafFeature.of(row.getString("executerange")));
        dto.setNewLeafFeature(LeafFeature.of(row.getString("executerange")));
        dto.setUseScope(row.getString("usescope"));
        readMembers(dto);
        return dto;
    }

    /**
     * The stored formula with each member key ("MBR:[key]") as its members' reference ("[Dim.Member,Dim2.Member2]"), from the
     * rule's rows in t_eb_bizruleformulaacc (fdimenstionjsonfix holds the members of fmemberkey).
     */
    private static String referenced(Long ruleId, String formula) {
        if (formula == null || !formula.contains("MBR:[")) {
            return formula;
        }
        try (DataSet rows = DB.queryDataSet(RuleService.class.getName(), BgBaseConstant.epm,
                "select fmemberkey, fdimenstionjsonfix from t_eb_bizruleformulaacc where fruleid = ?", ruleId)) {
            for (Row row : rows) {
                StringJoiner reference = new StringJoiner(",", "[", "]");
                for (FormulaMemberDto member : JSON.parseArray(row.getString("fdimenstionjsonfix"), FormulaMemberDto.class)) {
                    reference.add(member.getDimNumber() + "." + member.getNumber());
                }
                formula = formula.replace("MBR:[" + row.getString("fmemberkey") + "]", reference.toString());
            }
        }
        return formula;
    }

    /**
     * The rule's members from its formula ("[Dim.Member,Dim2.Member2] = ..."): the target as the
     * left members, each member read on the right as a right term (by its reference). A formula
     * that does not parse leaves them empty.
     */
    private static void readMembers(RuleDto dto) {
        if (dto.getFormulaString() == null || dto.getFormulaString().trim().isEmpty()) {
            return;
        }
        IExpress expr;
        try {
            expr = new Parse2RPN(dto.getFormulaString()).parse();
        } catch (ParseException e) {
            return;
        }
        if (!(expr instanceof BinaryExpr) || !(((BinaryExpr) expr).getLeft() instanceof MdxMemberExpr)) {
            return;
        }
        Map<String, Set<String>> left = members(((MdxMemberExpr) ((BinaryExpr) expr).getLeft()).getName());
        if (left != null) {
            dto.getLeftMembers().putAll(left);
            readRightMembers(((BinaryExpr) expr).getRight(), dto);
        }
    }

    private static void readRightMembers(IExpress expr, RuleDto dto) {
        if (expr instanceof MdxMemberExpr) {
            Map<String, Set<String>> members = members(((MdxMemberExpr) expr).getName());
            if (members != null) {
                dto.getRightMembers().put(((MdxMemberExpr) expr).getName(), members);
            }
        } else if (expr instanceof BinaryExpr) {
            readRightMembers(((BinaryExpr) expr).getLeft(), dto);
            readRightMembers(((BinaryExpr) expr).getRight(), dto);
        } else if (expr instanceof WordExpr) {
            ((WordExpr) expr).getArgs().forEach(arg -> readRightMembers(arg, dto));
        }
    }

    /** Dimension to member of a reference "Dim.Member,Dim2.Member2"; null when it is not one. */
    private static Map<String, Set<String>> members(String reference) {
        Map<String, Set<String>> members = new LinkedHashMap<>();
        for (String part : reference.split(",")) {
            int dot = part.indexOf('.');
            if (dot <= 0) {
                return null;
            }
            members.computeIfAbsent(part.substring(0, dot).trim(), k -> new LinkedHashSet<>()).add(part.substring(dot + 1).trim());
        }
        return members;
    }

    /** The rules of a filter, for the user's scope of rules. */
    public List<RuleDto> getRuleDtos2UserScope(QFilter filter) {
        return listRule(filter, false, null);
    }

    /** Drops the cached rules of the model's business control ranges (its business models), and the cache of all rules. */
    public void deleteRuleFromCacheByModel(Long modelId) {
        RuleCacheService cache = RuleCacheService.getInstance();
        for (DynamicObject bizModel : QueryServiceHelper.query("eb_businessmodel", "id", new QFilter("model", "=", modelId).toArray())) {
            cache.clearCache(bizModel.getLong("id"));
        }
        cache.clearCache(null);
    }

    /** The ids of the enabled rules whose formula names the template (by its id, as text). */
    public Set<Long> getDirectRuleByTempId(Long templateId) {
        Set<Long> ids = new LinkedHashSet<>();
        if (templateId == null) {
            return ids;
        }
        for (RuleDto rule : listRule(null, true, null)) {
            if (rule.getFormulaString() != null && rule.getFormulaString().contains(String.valueOf(templateId))) {
                ids.add(rule.getId());
            }
        }
        return ids;
    }
}
