package kd.epm.eb.olap.service.request;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A query of a model's dataset: the members of each dimension to read (their combinations are the cells). */
public class QueryRequest {

    private final Long modelId;
    private final Long datasetId;
    private final Map<String, Set<String>> queryInfo;

    public QueryRequest(Long modelId, Long datasetId, Map<String, Set<String>> queryInfo) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.queryInfo = queryInfo == null ? new LinkedHashMap<>() : queryInfo;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Set<String>> getQueryInfo() {
        return queryInfo;
    }
}
