/*
 * Reads a model's cube parameters from its eb_param row once and keeps them in a process-wide map
 * keyed by model id. getCubeParamsByCache loads on a miss. clearCubeParamsByCache and
 * updateDatasetMeta drop the entry, so the next read queries the database again.
 */
package kd.epm.eb.common.shrek.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * 体系的多维库参数（体系参数 BG066：子项 storedefineddim 为以逗号分隔的、单独存储的自定义维度），按体系缓存
 */
public class ShrekParamUtils {
    private static final Map<Long, CubeParams> CACHE = new ConcurrentHashMap<>();

    /** 体系的多维库参数（缓存） */
    public static CubeParams getCubeParamsByCache(long modelId) {
        // computeIfAbsent runs load once for a missing key even with concurrent callers. A
        // CubeParams with a null set is cached too, so a model with no parameter row is not
        // queried again until it is cleared.
        return CACHE.computeIfAbsent(modelId, ShrekParamUtils::load);
    }

    /** 清掉体系的缓存（参数保存后） */
    public static void clearCubeParamsByCache(long modelId) {
        CACHE.remove(modelId);
    }

    /**
     * 重建体系某维度的单维度报表元数据：清掉体系的多维库参数与体系缓存（维度、成员、数据集），
     * 含该维度的数据集下次按新的参数读取
     */
    public static void updateDatasetMeta(long modelId, String dimNumber) {
        clearCubeParamsByCache(modelId);
        if (dimNumber != null && !dimNumber.isEmpty()) {
            // The model cache is dropped only when a dimension number is given; a null or empty
            // number clears just the parameters.
            ModelCacheContext.removeModel(modelId);
        }
    }

    private static CubeParams load(long modelId) {
        CubeParams params = new CubeParams();
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "=", "BG066"));
        DynamicObject row = QueryServiceHelper.queryOne("eb_param", "value", filter.toArray());
        String value = row == null ? null : row.getString("value");
        // Only a value whose trimmed text starts with a brace is parsed as JSON. A missing row, a
        // null value or any other text leaves the set null.
        if (value != null && value.trim().startsWith("{")) {
            JSONObject json = JSON.parseObject(value);
            String dims = json.getString("storedefineddim");
            if (dims != null && !dims.trim().isEmpty()) {
                Set<String> set = new LinkedHashSet<>();
                // Pieces are trimmed, blank ones are skipped and duplicates are kept once in
                // first-seen order: " A, ,B,A" gives [A, B].
                for (String dim : dims.split(",")) {
                    if (!dim.trim().isEmpty()) {
                        set.add(dim.trim());
                    }
                }
                // A non-blank value made only of commas, such as ",", yields an empty set here
                // rather than null.
                params.definedDimSet = set;
            }
        }
        return params;
    }

    /** 多维库参数 */
    public static class CubeParams {
        private Set<String> definedDimSet;

        /** 单独存储的自定义维度；未设置时为 null */
        public Set<String> getDefinedDimSet() {
            return definedDimSet;
        }
    }
}
