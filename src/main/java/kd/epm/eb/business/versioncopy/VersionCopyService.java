package kd.epm.eb.business.versioncopy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;

/**
 * The work of a version copy: the metrics split by aggregation, the scope of the source, the compute
 * command that copies the source version's (and source trails') values onto the target's, the check
 * of the target's data locks, and the logs (eb_versioncopyrecord: a run; eb_copyrecord_entity: each
 * page of members copied).
 */
public class VersionCopyService {
    private static final String NO_AGG = "noAgg";
    private static final String HAS_AGG = "hasAgg";

    private VersionCopyService() {
    }

    /**
     * The metrics among the members, split into those not aggregated ("noAgg") and those aggregated
     * ("hasAgg"); empty when the members have no metric dimension.
     */
    public static Map<String, Set<Member>> buildMetricMap(IModelCacheHelper modelCache, Set<String> metricNumbersHasAgg,
            Map<String, Set<Member>> memberMap) {
        Map<String, Set<Member>> metricMap = new LinkedHashMap<>(2);
        Set<Member> metrics = memberMap == null ? null : memberMap.get(SysDimensionEnum.Metric.getNumber());
        if (metrics != null) {
            for (Member metric : metrics) {
                metricMap.computeIfAbsent(metricNumbersHasAgg.contains(metric.getNumber()) ? HAS_AGG : NO_AGG,
                        key -> new LinkedHashSet<>()).add(metric);
            }
        }
        return metricMap;
    }

    /**
     * The source's scope into the filter: each dimension's member numbers (the metrics given in place
     * of the metric dimension's), the source conditions' members over the normal ones; a dimension
     * of all members (null) is not filtered.
     */
    public static void buildFilterMap(Map<String, Set<Member>> memberMap, Set<Member> metricList,
            Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap, Map<String, Set<String>> filterMap) {
        putNumbers(memberMap, filterMap);
        if (metricList != null) {
            filterMap.put(SysDimensionEnum.Metric.getNumber(), numbers(metricList));
        }
        putNumbers(allMap == null ? null : allMap.get(CopyConditionTypeEnum.SRC), filterMap);
    }

    /**
     * Copies the source's values of the page (the page dimension's members) onto the target: one
     * assignment per pair of source and target trails (or one without trails), the target version
     * (and trail, and the target conditions' first members) on the left, the source's value on the
     * right, run on the connection. The command is returned.
     */
    public static ComputingCommandInfo copyData(VersionCopySchemeExecuteEntity versionCopyEntity, String pageDim,
            List<String> pageMembers, Map<String, Set<Member>> memberMap, Set<Member> metricList,
            Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap, OlapConnection connection, boolean openLog) {
        Map<String, Set<String>> filterMap = new LinkedHashMap<>();
        buildFilterMap(memberMap, metricList, allMap, filterMap);
        filterMap.put(pageDim, new LinkedHashSet<>(pageMembers));
        filterMap.remove(SysDimensionEnum.Version.getNumber());
        filterMap.remove(SysDimensionEnum.AuditTrail.getNumber());
        Map<String, Set<Member>> src = allMap == null || allMap.get(CopyConditionTypeEnum.SRC) == null
                ? new HashMap<>(0) : allMap.get(CopyConditionTypeEnum.SRC);
        Map<String, Set<Member>> tar = allMap == null || allMap.get(CopyConditionTypeEnum.TAR) == null
                ? new HashMap<>(0) : allMap.get(CopyConditionTypeEnum.TAR);
        src.keySet().forEach(filterMap::remove);
        ComputingCommandInfo computing = new ComputingCommandInfo();
        filterMap.forEach((dim, members) -> computing.addFilter(dim, members.toArray(new String[0])));

        List<String> srcTrails = versionCopyEntity.getTrial_1();
        List<String> tarTrails = versionCopyEntity.getTrial_2();
        int pairs = Math.max(1, Math.min(srcTrails.size(), tarTrails.size()));
        for (int i = 0; i < pairs; i++) {
            List<String> left = new ArrayList<>();
            List<String> right = new ArrayList<>();
            left.add(SysDimensionEnum.Version.getNumber() + '@' + versionCopyEntity.getVersion_2());
            right.add(SysDimensionEnum.Version.getNumber() + '@' + versionCopyEntity.getVersion_1());
            if (i < srcTrails.size() && i < tarTrails.size()) {
                left.add(SysDimensionEnum.AuditTrail.getNumber() + '@' + tarTrails.get(i));
                right.add(SysDimensionEnum.AuditTrail.getNumber() + '@' + srcTrails.get(i));
            }
            for (Map.Entry<String, Set<Member>> srcDim : src.entrySet()) {
                Set<Member> tarMembers = tar.get(srcDim.getKey());
                if (srcDim.getValue() != null && !srcDim.getValue().isEmpty() && tarMembers != null && !tarMembers.isEmpty()) {
                    left.add(srcDim.getKey() + '@' + tarMembers.iterator().next().getNumber());
                    right.add(srcDim.getKey() + '@' + srcDim.getValue().iterator().next().getNumber());
                }
            }
            FelLambdaExpressionItem expr = new FelLambdaExpressionItem();
            expr.setExpressLeft(String.join(",", left));
            expr.setExpression("value('" + String.join(",", right) + "')");
            computing.getExpressionItems().add(expr);
        }
        computing.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
        computing.setMainDimName(SysDimensionEnum.DataType.getNumber());
        new OlapCommand(connection, computing).executeCompute();
        return computing;
    }

    /** Logs a page of the copy (eb_copyrecord_entity of the run): the page dimension's members, the data set, the entities. */
    public static void saveExecuteLogDetail(long recordId, Long busModelId, Dataset dataset, String pageDim,
            List<String> pageMembers, Map<String, Set<Member>> memberMap, Log log, Long modelId) {
        CopyRecordOptDimDto optDim = new CopyRecordOptDimDto();
        optDim.setExeDim(pageDim);
        optDim.setMemberList(pageMembers);
        optDim.setDatasetName(dataset.getName());
        Set<Member> entities = memberMap.get(SysDimensionEnum.Entity.getNumber());
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("eb_copyrecord_entity");
        detail.set("recordid", recordId);
        detail.set("model", modelId);
        detail.set("bizmodel", busModelId);
        detail.set("entity", entities == null ? "" : String.join(",", numbers(entities)));
        detail.set("account", JSON.toJSONString(optDim));
        detail.set("createdate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {detail});
        log.info("versioncopy-page: " + pageDim + " " + pageMembers);
    }

    /** Fills a new run's record: the model, the source and target versions and trails, the entities (when given), who runs it and when. */
    public static void buildExecuteLog(VersionCopySchemeExecuteEntity versionCopyEntity, DynamicObject record, Set<Member> members) {
        record.set("model", versionCopyEntity.getModelId());
        record.set("srcversion", versionCopyEntity.getVersion_1_id());
        record.set("tarversion", versionCopyEntity.getVersion_2_id());
        record.set("srctrial", String.join(",", versionCopyEntity.getTrialName_1()));
        record.set("tartrial", String.join(",", versionCopyEntity.getTrialName_2()));
        if (members != null) {
            record.set("entity", String.join(",", numbers(members)));
        }
        record.set("executor", UserUtils.getUserId());
        record.set("executetime", new Date());
        record.set("iscancel", Boolean.FALSE);
    }

    /**
     * Whether a data lock of the business model covers the target in one of the data sets: the
     * target version and trails with the members of the normal and target conditions.
     */
    public static boolean checkDimemsionLock(VersionCopySchemeExecuteEntity versionCopyEntity,
            Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> datasetDimAndMem) {
        if (versionCopyEntity.getBusinessModelId() == null || versionCopyEntity.getBusinessModelId().isEmpty()) {
            return false;
        }
        IBgmdDataLockCache locks = BgmdDataLockService.getInstance().getDataLockCache(versionCopyEntity.getModelId(),
                versionCopyEntity.getBusinessModelId().get(0));
        for (Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap : datasetDimAndMem.values()) {
            Map<String, Set<String>> scope = new HashMap<>(16);
            putNumbers(allMap.get(CopyConditionTypeEnum.NORMAL), scope);
            putNumbers(allMap.get(CopyConditionTypeEnum.TAR), scope);
            scope.put(SysDimensionEnum.Version.getNumber(), new LinkedHashSet<>(List.of(versionCopyEntity.getVersion_2())));
            if (!versionCopyEntity.getTrial_2().isEmpty()) {
                scope.put(SysDimensionEnum.AuditTrail.getNumber(), new LinkedHashSet<>(versionCopyEntity.getTrial_2()));
            }
            if (locks.isDataLockScope(scope)) {
                return true;
            }
        }
        return false;
    }

    private static void putNumbers(Map<String, Set<Member>> memberMap, Map<String, Set<String>> filterMap) {
        if (memberMap != null) {
            memberMap.forEach((dim, members) -> {
                if (members != null && !members.isEmpty()) {
                    filterMap.put(dim, numbers(members));
                }
            });
        }
    }

    private static Set<String> numbers(Set<Member> members) {
        return members.stream().map(BaseCache::getNumber).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
