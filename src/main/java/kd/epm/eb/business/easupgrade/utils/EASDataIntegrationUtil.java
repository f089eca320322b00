package kd.epm.eb.business.easupgrade.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMemberPojo;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Helpers of the data integration pages. A saved query condition is a row of eb_integration_query:
 * the integration schemes it runs (integrationids), its dimension filters (queryjson).
 */
public class EASDataIntegrationUtil {

    private static final String CONDITION = "eb_integration_query";

    /** Shows the whole text of an execution range in a message box of the page. */
    public static void showExecuteRangeInfo(String rangeText, IFormView view) {
        if (view == null) {
            return;
        }
        view.showMessage(rangeText == null ? "" : rangeText);
    }

    /** The integration schemes that the condition runs. */
    public static List<Long> getSchemeIdsByCondition(Long conditionId) {
        List<Long> schemeIds = new ArrayList<>();
        DynamicObject condition = conditionId == null ? null : BusinessDataServiceHelper.loadSingle(conditionId, CONDITION);
        if (condition != null) {
            schemeIds.addAll(schemesOf(condition));
        }
        return schemeIds;
    }

    /** The conditions that run any of the schemes (ids of any whole-number type), by id. */
    public static List<Long> getConditionIdsBySchemes(Collection<Long> schemeIds) {
        List<Long> conditionIds = new ArrayList<>();
        if (schemeIds == null || schemeIds.isEmpty()) {
            return conditionIds;
        }
        Set<Long> wanted = new HashSet<>();
        for (Object schemeId : schemeIds) {
            wanted.add(IDUtils.toLong(schemeId));
        }
        for (DynamicObject condition : BusinessDataServiceHelper.load(CONDITION, "id,integrationids", new QFilter[0], "id")) {
            if (schemesOf(condition).stream().anyMatch(wanted::contains)) {
                conditionIds.add(condition.getLong("id"));
            }
        }
        return conditionIds;
    }

    private static List<Long> schemesOf(DynamicObject condition) {
        List<Long> schemeIds = new ArrayList<>();
        for (DynamicObject row : condition.getDynamicObjectCollection("integrationids")) {
            DynamicObject scheme = row.getDynamicObject("fbasedataid");
            if (scheme != null) {
                schemeIds.add(scheme.getLong("id"));
            }
        }
        return schemeIds;
    }

    /**
     * Makes the member F7 of an integration check the user's member permissions when the model
     * filters integration ranges by permission (either direction, input or output).
     */
    public static void setF7PermParam(RangeF7Param rangeF7Param, Long modelId, boolean isInput) {
        rangeF7Param.setNeedPermCheck(CommonUtils.integraitonFilterswitch(modelId));
    }

    /**
     * The ranges narrowed to the members the user may use: reading them (output) or writing them
     * (input). A member condition whose members are all permitted stays; else it gives way to a
     * condition of each permitted member of its range. A dimension left with no condition is dropped.
     */
    public static List<DataIntegrationQuery> changeRangeByPerm(List<DataIntegrationQuery> queries, IModelCacheHelper modelCacheHelper,
                                                             boolean isOutput, Long bizModelId) {
        if (queries == null) {
            return new ArrayList<>();
        }
        Long modelId = modelCacheHelper.getModelobj().getId();
        Iterator<DataIntegrationQuery> iterator = queries.iterator();
        while (iterator.hasNext()) {
            DataIntegrationQuery query = iterator.next();
            Set<Long> permitted = DimMembPermHelper.getPermMembIds(query.getDimNumber(), modelId, bizModelId, query.getViewId(),
                    isOutput ? DimMembPermType.READ : DimMembPermType.WRITE, true);
            if (permitted == null || query.getDataIntegrationMemberPojoList() == null) {
                continue;
            }
            List<DataIntegrationMemberPojo> kept = new ArrayList<>();
            for (DataIntegrationMemberPojo pojo : query.getDataIntegrationMemberPojoList()) {
                if (pojo.isProperty()) {
                    kept.add(pojo);
                    continue;
                }
                RangeEnum range = RangeEnum.getRangeByVal(pojo.getScopeString());
                List<Member> members = modelCacheHelper.getMember(query.getDimNumber(), query.getViewId(), pojo.getMemberNumberString(),
                        range == null ? RangeEnum.ONLY.getIndex() : range.getIndex());
                if (!members.isEmpty() && members.stream().allMatch(member -> permitted.contains(member.getId()))) {
                    kept.add(pojo);
                    continue;
                }
                for (Member member : members) {
                    if (permitted.contains(member.getId())) {
                        DataIntegrationMemberPojo single = new DataIntegrationMemberPojo();
                        single.setDimensionNumberString(query.getDimNumber());
                        single.setMemberIdLong(member.getId());
                        single.setMemberNumberString(member.getNumber());
                        single.setScopeString(String.valueOf(RangeEnum.ONLY.getIndex()));
                        kept.add(single);
                    }
                }
            }
            if (kept.isEmpty()) {
                iterator.remove();
            } else {
                query.setDataIntegrationMemberPojoList(kept);
            }
        }
        return queries;
    }

    /**
     * The text of an execution range: each dimension's name and its members' range, one dimension a
     * line; with filterPerm first narrowed to what the user may use.
     */
    public static String parserRange2Show(List<DataIntegrationQuery> queries, IModelCacheHelper modelCacheHelper, boolean isOutput,
                                          boolean filterPerm, Long bizModelId) {
        if (queries == null) {
            return "";
        }
        List<DataIntegrationQuery> shown = filterPerm ? changeRangeByPerm(queries, modelCacheHelper, isOutput, bizModelId) : queries;
        List<String> lines = new ArrayList<>();
        for (DataIntegrationQuery query : shown) {
            Dimension dimension = modelCacheHelper.getDimension(query.getDimNumber());
            if (dimension == null) {
                continue;
            }
            lines.add(dimension.getName() + "：" + DimensionServiceHelper.buildRangeF7ShowStr(dimension,
                    query.getDataIntegrationMemberPojoList(),
                    pojo -> pojo.isProperty() ? pojo.getMemberIdLong() : pojo.getMemberNumberString(),
                    DataIntegrationMemberPojo::getScopeString, query.getViewId(), modelCacheHelper));
        }
        return String.join("\n", lines);
    }
}
