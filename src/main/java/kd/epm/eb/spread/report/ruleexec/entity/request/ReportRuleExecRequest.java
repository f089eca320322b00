package kd.epm.eb.spread.report.ruleexec.entity.request;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ReportRuleExecRequest {

    private Long bizModelId;
    private Long entityId;
    private Map<String,Set<String>> execMemberMap = new LinkedHashMap<>();
    private Long modelId;
    private Long reportProcessId;
    private String template;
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

    public void setBizModelId(Long arg0) {
        this.bizModelId = arg0;
    }

    public void setEntityId(Long arg0) {
        this.entityId = arg0;
    }

    public void setExecMemberMap(Map<String,Set<String>> arg0) {
        this.execMemberMap = arg0;
    }

    public void setModelId(Long arg0) {
        this.modelId = arg0;
    }

    public void setReportProcessId(Long arg0) {
        this.reportProcessId = arg0;
    }

    public void setTemplate(String arg0) {
        this.template = arg0;
    }

    public void setViewMap(Map<String,Long> arg0) {
        this.viewMap = arg0;
    }
}
