package kd.epm.eb.common.lazytree.versionCopy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.params.ParamServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.impl.store.OlapFactTable;

/** Paging of a version copy: how much data one run copies, and the pages of members that keep within it. */
public final class VersionCopyUtils {

    /** System parameter: cube values copied in one run. */
    private static final String DATA_CNT_PARAM = "versioncopy_datacnt";
    private static final long DEFAULT_DATA_CNT = 1000000L;

    private VersionCopyUtils() {
    }

    /** The number of values one run copies (system parameter, 1,000,000 by default). */
    public static Long getConfigDataCnt() {
        String value = ParamServiceHelper.queryParam(DATA_CNT_PARAM, null);
        try {
            return value == null || value.trim().isEmpty() ? DEFAULT_DATA_CNT : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_DATA_CNT;
        }
    }

    /**
     * The dimension by which a copy is paged (Entity when the scope names it, else the scope's
     * dimension with the most members) and, for each of its members that holds values of the cube
     * within the scope, the number of those values.
     */
    public static Pair<String, List<Pair<String, Long>>> getPageDimInfo(Map<String, Set<String>> filterMap, String cubeNumber,
            IModelCacheHelper modelCache) {
        String pageDim = filterMap.containsKey(SysDimensionEnum.Entity.getNumber()) ? SysDimensionEnum.Entity.getNumber()
                : filterMap.entrySet().stream().max(Comparator.comparingInt(e -> e.getValue().size())).map(Map.Entry::getKey).orElse(null);
        Map<String, Long> counts = new LinkedHashMap<>();
        Long modelId = modelCache.getModelobj().getId();
        for (Dataset dataset : DatasetServiceHelper.getAllDatasets(modelId)) {
            if (pageDim != null && dataset.getCubeNumber().equals(cubeNumber)) {
                for (String key : OlapFactTable.query(modelId, dataset.getId(), filterMap).keySet()) {
                    String member = OlapFactTable.members(key).get(pageDim);
                    if (member != null) {
                        counts.merge(member, 1L, Long::sum);
                    }
                }
            }
        }
        List<Pair<String, Long>> distinctCounts = new ArrayList<>();
        counts.forEach((member, count) -> distinctCounts.add(Pair.of(member, count)));
        return Pair.of(pageDim, distinctCounts);
    }

    /**
     * Groups the members of the paging dimension, each given with its count of values, in order,
     * into pages whose counts add up to at most the limit; a member over the limit gets a page of its own.
     */
    public static List<List<String>> getDistinctPageList(List<Pair<String, Long>> counts, Long limit) {
        List<List<String>> pages = new ArrayList<>();
        List<String> page = new ArrayList<>();
        long sum = 0;
        long max = limit == null || limit <= 0 ? Long.MAX_VALUE : limit;
        for (Pair<String, Long> count : counts) {
            long n = count.getRight() == null ? 0 : count.getRight();
            if (!page.isEmpty() && sum + n > max) {
                pages.add(page);
                page = new ArrayList<>();
                sum = 0;
            }
            page.add(count.getLeft());
            sum += n;
        }
        if (!page.isEmpty()) {
            pages.add(page);
        }
        return pages;
    }

    /**
     * The name shown for a member condition: the member's name in the dimension (and view, when
     * given); the condition's own name (or number) when the member is not found.
     */
    public static String getMemberConditionName(Dimension dimension, Long viewId, MemberCondition condition) {
        if (condition == null) {
            return "";
        }
        Member member = null;
        if (dimension != null && condition.getNumber() != null) {
            member = viewId != null && viewId != 0L ? dimension.getMember(viewId, condition.getNumber())
                    : dimension.getMember(condition.getNumber());
        }
        if (member != null && member.getName() != null) {
            return member.getName();
        }
        return condition.getName() != null ? condition.getName() : condition.getNumber();
    }
}
