package kd.epm.eb.common.templateperm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The templates a user may fill, for which organisations: a template that has permissions
 * (eb_templateuser_entity) may be filled only for the organisations given to the user; one without
 * any is open to all.
 */
public class TemplateUserQueryResult {

    private final Set<Long> restrictedTemplates = new HashSet<>(16);
    private final Map<Long, Set<Long>> permittedEntities = new HashMap<>(16);

    public void addRestrictedTemplate(Long templateId) {
        restrictedTemplates.add(templateId);
    }

    public void addPermittedEntity(Long templateId, Long entityId) {
        permittedEntities.computeIfAbsent(templateId, k -> new HashSet<>(16)).add(entityId);
    }

    /** Whether the user may fill the template for the organisation. */
    public boolean hasPerm(Long templateId, Long entityId) {
        return !restrictedTemplates.contains(templateId) || permittedEntities.getOrDefault(templateId, new HashSet<>()).contains(entityId);
    }
}
