package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The template and organization of a report save, with the members of its cells (for the rules that follow a save). */
public class RuleTemplateInfo {

    private final Long modelId;
    private final Long templateId;
    private final Long orgId;
    private final Map<String, Set<String>> members;

    public RuleTemplateInfo(Long modelId, Long templateId, Long orgId, Map<String, Set<String>> members) {
        this.modelId = modelId;
        this.templateId = templateId;
        this.orgId = orgId;
        this.members = members == null ? new LinkedHashMap<>() : members;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Map<String, Set<String>> getMembers() {
        return members;
    }
}
