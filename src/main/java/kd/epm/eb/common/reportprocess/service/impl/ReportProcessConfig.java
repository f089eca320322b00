package kd.epm.eb.common.reportprocess.service.impl;

import java.util.Map;
import java.util.Set;

public class ReportProcessConfig {
    private Map<Long, Set<Long>> templateOrgIds;

    public void setTemplateOrgIds(Map<Long, Set<Long>> templateOrgIds) {
        this.templateOrgIds = templateOrgIds;
    }
}
