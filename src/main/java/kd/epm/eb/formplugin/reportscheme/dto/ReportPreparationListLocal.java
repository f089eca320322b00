package kd.epm.eb.formplugin.reportscheme.dto;

import java.util.HashSet;
import java.util.Set;

/**
 * What the report preparation list keeps between requests (as JSON in the page cache): the orgs
 * and templates the user may see in the chosen scheme.
 */
public class ReportPreparationListLocal {

    private Set<Long> entityIdSet = new HashSet<>(16);
    private Set<Long> templateIdSet = new HashSet<>(16);

    public Set<Long> getEntityIdSet() {
        return entityIdSet;
    }

    public void setEntityIdSet(Set<Long> entityIdSet) {
        this.entityIdSet = entityIdSet;
    }

    public Set<Long> getTemplateIdSet() {
        return templateIdSet;
    }

    public void setTemplateIdSet(Set<Long> templateIdSet) {
        this.templateIdSet = templateIdSet;
    }
}
