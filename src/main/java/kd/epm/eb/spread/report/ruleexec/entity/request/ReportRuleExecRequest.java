/*
 * Carries the inputs of one report's rule run: model, business model, entity, report process,
 * template text, a map from a key to a set of strings and a map from a key to a Long. It holds
 * values only and computes nothing.
 */
package kd.epm.eb.spread.report.ruleexec.entity.request;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ReportRuleExecRequest {

    private Long bizModelId;
    private Long entityId;
    /**
     * A LinkedHashMap, so keys come back in insertion order. It starts empty, so callers can fill
     * the returned map in place.
     */
    private Map<String,Set<String>> execMemberMap = new LinkedHashMap<>();
    private Long modelId;
    private Long reportProcessId;
    private String template;
    /**
     * Starts as an empty ordered map, like execMemberMap, so it can be filled through the getter.
     */
    private Map<String,Long> viewMap = new LinkedHashMap<>();

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Map<String,Set<String>> getExecMemberMap() {
        return execMemberMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public String getTemplate() {
        return template;
    }

    public Map<String,Long> getViewMap() {
        return viewMap;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    /**
     * Stores the map as passed, null included and without copying, so the caller's later changes
     * show here; setViewMap does the same.
     */
    public void setExecMemberMap(Map<String,Set<String>> execMemberMap) {
        this.execMemberMap = execMemberMap;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setViewMap(Map<String,Long> viewMap) {
        this.viewMap = viewMap;
    }
}
