package kd.epm.eb.business.erp.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Dimension relation schemes in a distribution scheme.
 */
public class ErpDimRelationHelper {

    private ErpDimRelationHelper() {
    }

    /** The dimension relation schemes (epm_dimensionrelation) that the given templates use. */
    public static Set<Long> getTemplateRelRelationSchemeIds(Set<Long> templateIds) {
        Set<Long> ids = new LinkedHashSet<>(16);
        if (templateIds == null || templateIds.isEmpty()) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query("epm_dimensionrelation", "id",
                new QFilter[]{new QFilter("template", "in", templateIds)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
