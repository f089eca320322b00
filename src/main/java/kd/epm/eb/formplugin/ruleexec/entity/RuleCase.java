/*
 * Models a rule case: a list of rules to run, each with its own member range, plus an optional
 * case-level execution range. The static factory of reads the header fields from a loaded data
 * object. When asked, it also resolves the selected execution range into two maps per dimension,
 * one with all members and one with leaf members only. Each selected-rule entry becomes a RuleRow
 * backed by a RuleDto from the local rule cache or, for cases in NONE status, from the rule
 * service. analyzeSelExecRange does the range expansion and only adds to the maps it is given, so
 * several range strings accumulate into the same case.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 规则方案实体
 */

public class RuleCase implements Serializable {

    private static final long serialVersionUID = -7158281633536715516L;
    private Long id;
    private Long modelId;
    private Long bizModelId;
    private Long dataSetId;
    private String caseNumber;
    private String caseName;
    /**
     * Parsed from the updatestatus code; NONE turns on the database lookup in of for rules missing
     * from the cache.
     */
    private CaseUpdateStatusEnum status;
    /**
     * Kept in the order of the selectruleentity entries, minus rules that cannot be found.
     */
    private List<RuleRow> rowList;
    private Boolean allowDisable;
    private String type;

    /**
     * map中的维度、成员，由于选择的范围，可能会有重复的的，这里利用set过滤在一起，减少后续规则执行时，重复的数据
     */
    private Map<String, Set<String>> selExecRange = new HashMap<>(16);


    /**
     * Has the same dimensions as selExecRange but holds only leaf member numbers; for each
     * condition both maps receive the same keys.
     */
    private Map<String, Set<String>> selLeafExecRange = new HashMap<>(16);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public String getCaseNumber() {
        return caseNumber;
    }

    public void setCaseNumber(String caseNumber) {
        this.caseNumber = caseNumber;
    }

    public String getCaseName() {
        return caseName;
    }

    public void setCaseName(String caseName) {
        this.caseName = caseName;
    }

    public CaseUpdateStatusEnum getStatus() {
        return status;
    }

    public void setStatus(CaseUpdateStatusEnum status) {
        this.status = status;
    }

    public List<RuleRow> getRowList() {
        return rowList;
    }

    public void setRowList(List<RuleRow> rowList) {
        this.rowList = rowList;
    }

    public Boolean getAllowDisable() {
        return allowDisable;
    }

    public void setAllowDisable(Boolean allowDisable) {
        this.allowDisable = allowDisable;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * With needExecRuleRange false, range work is skipped and both range maps stay empty. When it
     * is true and selExecRangeStrList is null or empty, the case's stored default range is used; a
     * non-empty list overrides it. Rule rows are built in either case.
     */
    public static RuleCase of(DynamicObject doj, boolean needExecRuleRange, List<String> selExecRangeStrList) {
        RuleCase ruleCase = new RuleCase();

        long caseId = doj.getLong("id");
        ruleCase.setId(caseId);
        ruleCase.setModelId(doj.getLong("model.id"));
        ruleCase.setBizModelId(doj.getLong("bizmodel.id"));
        ruleCase.setDataSetId(doj.getLong("dataset.id"));
        ruleCase.setCaseNumber(doj.getString("number"));
        ruleCase.setCaseName(doj.getString("name"));
        ruleCase.setStatus(CaseUpdateStatusEnum.getStatusByCode(doj.getString("updatestatus")));
        ruleCase.setAllowDisable(doj.getBoolean("allowdisable"));
        ruleCase.setType(doj.getString("type"));
        // 抽出的执行范围特征
        if (needExecRuleRange) {
            if (CollectionUtils.isEmpty(selExecRangeStrList)) {
                // Matches range records that list this case among their ruleexeccaseids and are
                // flagged as the default shown one.
                QFilter qFilter = new QFilter("ruleexeccaseids.fbasedataid_id", "=", caseId);
                qFilter.and("defaultshowstatus", "=", true);
                DynamicObject[] ruleCaseSelRanges = BusinessDataServiceHelper.load("eb_rulecaseexecrange",
                        "execrange", qFilter.toArray());
                if (ruleCaseSelRanges != null && ruleCaseSelRanges.length > 0) {
                    // When several records match, only the first is used; when none match, the
                    // range maps stay empty.
                    DynamicObject execRange = ruleCaseSelRanges[0];
                    selExecRangeStrList = Collections.singletonList(execRange.getString("execrange"));

                }
            }
            if (CollectionUtils.isNotEmpty(selExecRangeStrList)) {
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleCase.getModelId());
                MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleCase.getModelId());

                // 获取规则中变量的取值
                Map<String, Map<String, Set<String>>> varValues = ReportVarUtil
                        .getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), ruleCase.getModelId());

                for (String selExecRangeStr : selExecRangeStrList) {
                    // Each string is JSON mapping a dimension number to a list of member
                    // conditions, and every one is merged into the same two maps.
                    Map<String, List<MemberCondition>> memberListMap = JsonUtils.readValue(selExecRangeStr, new TypeReference<Map<String, List<MemberCondition>>>() {
                    });
                    analyzeSelExecRange(modelCache, memberListMap, memberPropCache, varValues,
                            ruleCase.getSelExecRange(), ruleCase.getSelLeafExecRange());
                }
            }
        }
        LinkedList<RuleRow> rowList = new LinkedList<>();

        DynamicObjectCollection dojColl = doj.getDynamicObjectCollection("selectruleentity");
        if (!dojColl.isEmpty()) {
            // The cached rules of the business model are indexed by id; Collectors.toMap throws
            // IllegalStateException if the list holds two rules with the same id.
            RuleCacheContext ruleCacheContext = RuleCacheService.getInstance().listRuleFromLocalCache(ruleCase.getBizModelId());
            List<RuleDto> ruleDtoList = ruleCacheContext.getRuleDtoList();
            Map<Long, RuleDto> ruleDtoMap = ruleDtoList.stream().collect(Collectors.toMap(RuleDto::getId, v -> v));
            for (DynamicObject childDoj : dojColl) {

                long ruleId = childDoj.getLong("rulename.id");
                // 通过id，拿到本地缓存中的规则信息
                RuleDto ruleDto = ruleDtoMap.get(ruleId);
                if (ruleDto == null && CaseUpdateStatusEnum.NONE == ruleCase.getStatus()) {
                    // 如果在缓存中没有找到，并且方案状态为NONE，则从数据库中查询一次。此时的rulecase可能对应了新增的规则
                    List<RuleDto> list = RuleService.getInstance().listRule(ruleCase.getBizModelId(),
                            null, Collections.singletonList(ruleId));
                    // Only the first rule returned is used.
                    if (list.size() > 0) {
                        ruleDto = list.get(0);
                    }
                }
                // 由于业务逻辑的影响，此时的rulecase对应了已删除的规则，此时不需要加入到rowlist中
                if (ruleDto == null) {
                    continue;
                }

                // 创建RuleRow,并为其设置属性
                RuleRow row = new RuleRow(ruleDto);
                // Stays empty when rangejson is null or empty, giving a row with no stored range.
                Map<String, List<MemberCondition>> memberListMap = new HashMap<>();
                String rangeJson = childDoj.getString("rangejson");
                if (StringUtils.isNotEmpty(rangeJson)) {
                    memberListMap = JsonUtils.readValue(rangeJson,
                            new TypeReference<Map<String, List<MemberCondition>>>() {
                            });
                }

                row.setExecRange(memberListMap);
                rowList.add(row);

            }
        }

        // Never null: an empty LinkedList when the entity has no rows or all of its rules are
        // missing.
        ruleCase.setRowList(rowList);
        return ruleCase;
    }

    public Map<String, Set<String>> getSelExecRange() {
        return selExecRange;
    }

    public void setSelExecRange(Map<String, Set<String>> selExecRange) {
        this.selExecRange = selExecRange;
    }

    public Map<String, Set<String>> getSelLeafExecRange() {
        return selLeafExecRange;
    }

    public void setSelLeafExecRange(Map<String, Set<String>> selLeafExecRange) {
        this.selLeafExecRange = selLeafExecRange;
    }

    /**
     * 解析所选执行范围，按维度汇总成员和叶子成员
     */
    public static void analyzeSelExecRange(IModelCacheHelper modelCache,
                                           Map<String, List<MemberCondition>> selExecMemberCondition,
                                           MemberPropCache memberPropCache,
                                           Map<String, Map<String, Set<String>>> varValues,
                                           Map<String, Set<String>> selExecRange,
                                           Map<String, Set<String>> selLeafExecRange) {

        // Used only to resolve variables into real members.
        Long modelId = modelCache.getModelobj().getId();

        // A null condition map leaves both maps untouched.
        if (selExecMemberCondition != null) {
            for (Map.Entry<String, List<MemberCondition>> entry : selExecMemberCondition.entrySet()) {
                String dimensionNum = entry.getKey();
                List<MemberCondition> memberList = entry.getValue();

                // Both sets are created even for a dimension with an empty condition list, so
                // every input dimension becomes a key in both maps.
                Set<String> dimRef = selExecRange.computeIfAbsent(dimensionNum, k -> new HashSet<>(16));
                Set<String> leafDimRef = selLeafExecRange.computeIfAbsent(dimensionNum, k -> new HashSet<>(16));

                for (MemberCondition memberCondition : memberList) {
                    // Each condition may name its own view, which is converted to a Long for the
                    // lookups below.
                    Long viewId = IDUtils.toLong(memberCondition.getViewId());
                    if (memberCondition.isProp()) {
                        // A property condition's longnumber selects a custom property value of
                        // this dimension; every member that carries it under the view is taken,
                        // and the leaves among them also go to the leaf map.
                        CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimensionNum, memberCondition.getLongnumber());

                        List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, viewId, customPropertyValue);

                        Set<String> memberRef = propMemberList.stream()
                                .map(BaseCache::getNumber)
                                .collect(Collectors.toSet());

                        Set<String> leafMemberRef = propMemberList.stream()
                                .filter(Member::isLeaf)
                                .map(BaseCache::getNumber)
                                .collect(Collectors.toSet());
                        dimRef.addAll(memberRef);
                        leafDimRef.addAll(leafMemberRef);
                    } else {
                        if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimensionNum)) {
                            // Variables resolve only through the BudgetPeriod entry of varValues,
                            // whatever the condition's dimension; without that entry a
                            // KDBizException asks the user to assign values in the rule list.
                            if (varValues == null || !varValues.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                                throw new KDBizException(ResManager.loadKDString("请在规则列表中为变量赋值。", "RuleJsUtils_0", "epm-eb-formplugin"));
                            } else {
                                String msg = ResManager.loadKDString("请在规则列表中为%1$s维度的%2$s变量赋值。",
                                        "RuleRangeJsAction_1", "epm-eb-formplugin");
                                Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(modelId, memberCondition.getNumber(),
                                        SysDimensionEnum.BudgetPeriod.getNumber(), varValues, msg);
                                // Each member number the variable resolves to is expanded with the
                                // condition's range, just like a plain member.
                                for (String memberNumber : memberNumbers) {
                                    String range = memberCondition.getRange();
                                    // The range is a numeric string; Integer.parseInt throws
                                    // NumberFormatException when it is null or not a number.
                                    List<Member> member = modelCache.getMember(dimensionNum, viewId, memberNumber,
                                            Integer.parseInt(range));
                                    Set<String> memberRef = member.stream()
                                            .map(BaseCache::getNumber)
                                            .collect(Collectors.toSet());

                                    Set<String> leafMemberRef = member.stream()
                                            .filter(Member::isLeaf)
                                            .map(BaseCache::getNumber)
                                            .collect(Collectors.toSet());
                                    dimRef.addAll(memberRef);
                                    leafDimRef.addAll(leafMemberRef);
                                }
                            }
                        } else {
                            // 处理单个逐个成员
                            String number = memberCondition.getNumber();
                            String range = memberCondition.getRange();
                            // Example: for condition E01, if getMember returns E01, E011 and E012
                            // and only the last two are leaves, dimRef gains {E01, E011, E012} and
                            // leafDimRef gains {E011, E012}.
                            List<Member> member = modelCache.getMember(dimensionNum, viewId, number, Integer.parseInt(range));
                            Set<String> memberRef = member.stream()
                                    .map(BaseCache::getNumber)
                                    .collect(Collectors.toSet());

                            Set<String> leafMemberRef = member.stream()
                                    .filter(Member::isLeaf)
                                    .map(BaseCache::getNumber)
                                    .collect(Collectors.toSet());

                            // Members picked by more than one condition collapse in the sets, so
                            // E011 chosen twice appears once.
                            dimRef.addAll(memberRef);
                            leafDimRef.addAll(leafMemberRef);
                        }
                    }
                }
            }
        }
    }

}
