package kd.epm.eb.business.examinev2.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examinev2.cache.ExamineCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.examine.domain.ExamineDto;

/**
 * The examines (cross-checks) of a model (entity eb_examine: number, name, model, template the
 * examine checks, signcolor to mark failing cells).
 */
public class ExamineServiceImpl {

    static final String EXAMINE = "eb_examine";

    private static final ExamineServiceImpl INSTANCE = new ExamineServiceImpl();

    /** A model's cache (while the process keeps it) to the model's examines, built on first use. */
    private final Map<IModelCacheHelper, ExamineCacheResult> localCache = Collections.synchronizedMap(new WeakHashMap<>());

    public static ExamineServiceImpl getInstance() {
        return INSTANCE;
    }

    /** The examines of the model, from this process's cache (loaded from the store on first use, again once the model is reloaded). */
    public ExamineCacheResult listExamineFromLocalCache(Long modelId) {
        return localCache.computeIfAbsent(ModelCacheContext.getOrCreate(modelId), model -> load(modelId));
    }

    private ExamineCacheResult load(Long modelId) {
        ExamineCache cache = new ExamineCache();
        Map<String, Set<Long>> templatesByNumber = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(EXAMINE, "id,number,template",
                new QFilter[]{new QFilter("model", "=", modelId)}, "number")) {
            Set<Long> templates = templatesByNumber.computeIfAbsent(row.getString("number"), k -> new LinkedHashSet<>());
            if (row.getLong("template") != 0L) {
                templates.add(row.getLong("template"));
            }
        }
        templatesByNumber.forEach((number, templates) -> {
            List<Map<String, Object>> extendList = new ArrayList<>(templates.size());
            for (Long templateId : templates) {
                Map<String, Object> extend = new HashMap<>(2);
                extend.put("linkTemplateId", templateId);
                extendList.add(extend);
            }
            Map<String, Object> values = new HashMap<>(2);
            values.put("examineFormulaExtends", extendList);
            cache.add(number, ExamineBeans.bean(values, ExamineDto.class), templates);
        });
        return new ExamineCacheResult(cache);
    }

    /** Examine number to the colour that marks its failing cells (examines without one are left out). */
    public Map<String, String> getExamineSignColor(Set<String> examineNumbers, Long modelId) {
        Map<String, String> colors = new HashMap<>(16);
        if (examineNumbers == null || examineNumbers.isEmpty()) {
            return colors;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("number", "in", examineNumbers);
        for (DynamicObject row : QueryServiceHelper.query(EXAMINE, "number,signcolor", new QFilter[]{filter})) {
            String color = row.getString("signcolor");
            if (color != null && !color.isEmpty()) {
                colors.put(row.getString("number"), color);
            }
        }
        return colors;
    }

    /** Template id to "number name" of the model's templates. */
    public Map<Long, String> getTemplateInfoMap(Long modelId) {
        Map<Long, String> infos = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_templateentity", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            infos.put(row.getLong("id"), row.getString("number") + " " + row.getString("name"));
        }
        return infos;
    }

    /** The examines of a model as loaded into the local cache. */
    public static class ExamineCacheResult {
        private final ExamineCache examineCache;

        ExamineCacheResult(ExamineCache examineCache) {
            this.examineCache = examineCache;
        }

        public ExamineCache getExamineCache() {
            return examineCache;
        }
    }
}
