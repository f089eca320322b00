package kd.epm.eb.business.templateperm;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.templateperm.EntityTypeEnum;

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
}
