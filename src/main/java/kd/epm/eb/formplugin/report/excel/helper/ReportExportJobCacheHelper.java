/*
 * Keeps a record in a shared cache of which export jobs are in flight for one user and model, and
 * which report data requests each job covers. The cached value is a JSON list of one-key maps.
 * Each map goes from an export log id, as text, to the set of hash codes of that job's data
 * requests. cache appends a map, remove drops the maps holding a job's id, and
 * getJobInfoHashCodeList reads the list back. Because the data passes through JSON, the sets
 * written by cache come back as lists.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

import org.apache.commons.collections4.CollectionUtils;

public class ReportExportJobCacheHelper {
    /**
     * Builds the key from the current request's user id; for example, user 100 and model 200 give
     * "epm-eb-reportexport-100#200".
     */
    public static String getReportExportJobInfoCacheKey(Long modelId) {
        return "epm-eb-reportexport-" + RequestContext.get().getCurrUserId() + "#" + modelId;
    }

    /**
     * When the creator id is empty, the current user's key is returned; otherwise the creator id
     * takes the user's place in the same key format.
     */
    public static String getReportExportJobInfoCacheKey(Long modelId, Long exportLogCreatorId) {
        if (IDUtils.isEmptyLong(exportLogCreatorId)) {
            return getReportExportJobInfoCacheKey(modelId);
        }
        return "epm-eb-reportexport-" + exportLogCreatorId + "#" + modelId;
    }

    /**
     * Requests with equal hashCode values collapse into one element, and an empty input list
     * yields an empty set.
     */
    public static Set<Integer> convertToHashCodeSet(List<ReportExportDataRequest> reportExportDataRequests) {
        Set<Integer> result = new HashSet<>(16);
        for (ReportExportDataRequest reportExportDataRequest : reportExportDataRequests) {
            result.add(reportExportDataRequest.hashCode());
        }
        return result;
    }

    public static void clear(String cacheKey){
        Cache.get().remove(cacheKey);
    }

    public static void remove(String cacheKey, ReportExportTaskRequest reportExportTaskRequest) {
        // Nothing is written to the cache when there is no request or the request has no data
        // requests.
        if (reportExportTaskRequest == null || CollectionUtils.isEmpty(reportExportTaskRequest.getExportDataRequests())) {
            return;
        }
        String id = reportExportTaskRequest.getExportLogId()+"";
        List<Map<String, List<Integer>>> jobInfoHashCodeList = getJobInfoHashCodeList(cacheKey);
        if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(jobInfoHashCodeList)){
            // Deletes every map keyed by this job's log id. The whole list is then written back,
            // even when it ends up empty.
            jobInfoHashCodeList.removeIf(t-> t.get(id) != null);
        }
        Cache.get().set(cacheKey, SerializationUtils.toJsonString(jobInfoHashCodeList));

    }


    /**
     * Appends a new one-key map rather than replacing an existing entry, so caching the same log
     * id twice leaves two maps until remove deletes both.
     */
    public static void cache(String cacheKey, ReportExportTaskRequest reportExportTaskRequest) {
        Map<String, Set<Integer>> cacheInfo = new HashMap<>(16);
        String exportReportJobInfoListStr = Cache.get().get(cacheKey);
        List<ReportExportDataRequest> reportExportDataRequests = reportExportTaskRequest.getExportDataRequests();
        Set<Integer> result = convertToHashCodeSet(reportExportDataRequests);
        List<Map<String, Set<Integer>>> cacheList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(exportReportJobInfoListStr)) {
            // The stored JSON is parsed back into a raw list; the fresh ArrayList is used only
            // when nothing is cached yet.
            cacheList = SerializationUtils.fromJsonString(exportReportJobInfoListStr, List.class);
        }
        cacheInfo.put(reportExportTaskRequest.getExportLogId()+"", result);

        cacheList.add(cacheInfo);
        Cache.get().set(cacheKey, SerializationUtils.toJsonString(cacheList));
    }
    public static List<Map<String, List<Integer>>> getJobInfoHashCodeList(String cacheKey){
        String exportReportJobInfoListStr = Cache.get().get(cacheKey);
        // A missing or empty cache value yields an empty list instead of null, so callers can
        // filter it directly.
        if (StringUtils.isEmpty(exportReportJobInfoListStr)) {
            return new ArrayList<>(16);
        }
        return SerializationUtils.fromJsonStringToList(exportReportJobInfoListStr, Map.class);
    }

}
