package kd.epm.eb.business.templateperm;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.templateperm.EntityTypeEnum;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Template permissions: which users and user groups may fill which templates for which
 * entities (eb_templateuser_entity).
 */
public class TemplatePermServiceHelper {
    static final String ENTITY = "eb_templateuser_entity";

    private TemplatePermServiceHelper() {
    }

    /** Deletes the permissions whose field (e.g. templateid) holds one of the ids. */
    public static void deleteRefTemplatePermRecord(String field, List<Long> ids) {
        if (ids != null && !ids.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter(field, "in", ids).toArray());
        }
    }

    /** Deletes the permissions given on the custom property values (entities of type property value). */
    public static void deletePropertyAllocateRecord(List<Long> propertyValueIds) {
        if (propertyValueIds != null && !propertyValueIds.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter("entitytype", "=", EntityTypeEnum.DEFINED_PROPERTY.getCode())
                    .and("entityid", "in", propertyValueIds).toArray());
        }
    }

    /**
     * The current user's permissions on the templates for the organisations: each template that has
     * permissions is restricted to the organisations given to the user (entity type organisation).
     */
    public static TemplateUserQueryResult getUserTemplatePermDetails(Long modelId, TemplateTypeEnum templateType, Set<Long> templateIds,
                                                                     Set<Long> entityIds, Long entityViewId) {
        TemplateUserQueryResult result = new TemplateUserQueryResult();
        if (templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        Long userId = UserUtils.getUserId();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "templateid,entityid,entitytype,userid",
                new QFilter("modelid", "=", modelId).and("templateid", "in", templateIds).toArray())) {
            Long templateId = row.getLong("templateid");
            result.addRestrictedTemplate(templateId);
            if (userId.equals(row.getLong("userid")) && EntityTypeEnum.ENTITY.getCode().equals(row.getString("entitytype"))
                    && (entityIds == null || entityIds.contains(row.getLong("entityid")))) {
                result.addPermittedEntity(templateId, row.getLong("entityid"));
            }
        }
        return result;
    }
}
