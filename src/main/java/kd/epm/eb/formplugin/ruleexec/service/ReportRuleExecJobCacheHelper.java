/*
 * Tracks which rule task requests are queued for a model by storing their integer hash codes as a
 * JSON set in a shared cache under one key. Callers build the key from a model id, then add a
 * request with cache, drop one with either remove, or delete the whole entry with clear. The add
 * and remove methods read the set, change it and write it back. Because they are static
 * synchronized methods, they lock the class and do not interleave with each other within one
 * process.
 */
package kd.epm.eb.formplugin.ruleexec.service;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleTaskRequest;

/**
 * 报表业务规则执行任务信息缓存操作类
 */
public class ReportRuleExecJobCacheHelper {

    /**
     * 方案执行规则队列缓存
     * epm-eb-execrule-#模型id
     * @param modelId
     * @return
     */
    public static String getRuleCaseExecJobInfoCacheKey(Long modelId) {
        // For example, model id 42 gives "epm-eb-execrule-#42", and a null id gives
        // "epm-eb-execrule-#null".
        return "epm-eb-execrule-#" + modelId;
    }


    /**
     * 获取缓存信息
     */
    public static Set<Integer> getJobInfoHashCodeSet(String cacheKey) {
        String exportReportJobInfoListStr = Cache.get().get(cacheKey);
        if (StringUtils.isEmpty(exportReportJobInfoListStr)) {
            // The returned empty set is immutable, so callers must not add to it.
            return Collections.emptySet();
        }
        return SerializationUtils.fromJsonString(exportReportJobInfoListStr, Set.class);
    }

    /**
     * 保存数据
     *
     * @param cacheKey
     * @param reportRuleTaskRequest
     */
    public static synchronized void cache(String cacheKey, ReportRuleTaskRequest reportRuleTaskRequest) {
        String cacheInfoStr = Cache.get().get(cacheKey);

        Set<Integer> cacheInfo;
        if (StringUtils.isNotEmpty(cacheInfoStr)) {
            cacheInfo = SerializationUtils.fromJsonString(cacheInfoStr, Set.class);
        } else {
            cacheInfo = new HashSet<>(16);
        }

        // Only the hash code is stored, so two requests with equal hash codes count as one queued
        // entry.
        int hashCode = reportRuleTaskRequest.hashCode();
        // 已剔除重复执行的队列
        if (cacheInfo.add(hashCode)) {
            // 向队列添加值
            Cache.get().set(cacheKey, SerializationUtils.toJsonString(cacheInfo));
        }
    }

    /**
     * 清除缓存中所有方案队列数据
     *
     * @param  cacheKey
     */
    public static void clear(String cacheKey) {
        Cache.get().remove(cacheKey);
    }

    /**
     * 移除队列中的某一个值
     *
     * @param cacheKey
     * @param reportRuleExecRequest
     */
    public static synchronized void remove(String cacheKey, ReportRuleTaskRequest reportRuleExecRequest) {
        String cacheInfoStr = Cache.get().get(cacheKey);
        if (StringUtils.isEmpty(cacheInfoStr)) {
            return;
        }
        Set<Integer> cacheInfo = SerializationUtils.fromJsonString(cacheInfoStr, Set.class);
        if (CollectionUtils.isEmpty(cacheInfo)) {
            return;
        }
        int hashCode = reportRuleExecRequest.hashCode();
        // The set is written back only when it changed. When the last code is removed, the empty
        // set is still stored rather than the key being deleted.
        if (cacheInfo.remove(hashCode)) {
            // 回写移除后的队列
            Cache.get().set(cacheKey, SerializationUtils.toJsonString(cacheInfo));
        }
    }

    /**
     * 移除队列中的某一个值
     * @param cacheKey
     * @param hashCode
     */
    public static synchronized void remove(String cacheKey, String hashCode) {
        String cacheInfoStr = Cache.get().get(cacheKey);
        if (StringUtils.isEmpty(cacheInfoStr)) {
            return;
        }
        Set<Integer> cacheInfo = SerializationUtils.fromJsonString(cacheInfoStr, Set.class);
        if (CollectionUtils.isEmpty(cacheInfo)) {
            return;
        }
        // The text must be a decimal int such as "-17", which gives -17. Text like "abc" throws
        // NumberFormatException before the cache is changed.
        int _hashCode = Integer.parseInt(hashCode);

        if (cacheInfo.remove(_hashCode)) {
            // 回写移除后的队列
            Cache.get().set(cacheKey, SerializationUtils.toJsonString(cacheInfo));
        }
    }
}
