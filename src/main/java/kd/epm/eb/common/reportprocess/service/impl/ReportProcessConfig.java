package kd.epm.eb.common.reportprocess.service.impl;

import java.util.Map;
import java.util.Set;

public class ReportProcessConfig {
    private Map<Long, Set<Long>> templateOrgIds;

    public void setTemplateOrgIds(Map<Long, Set<Long>> templateOrgIds) {
        this.templateOrgIds = templateOrgIds;
    }

    /** Template id to the organisations its processes are limited to; null when not limited. */
    public Map<Long, Set<Long>> getTemplateOrgIds() {
        return templateOrgIds;
    }
}
