/*
 * Finds which of the given dimensions have at least one row in eb_dimensionvariable for the model,
 * with a single query.
 */
package kd.epm.eb.business.erp.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Dimension variables in a distribution scheme.
 */
public class ErpVariableHelper {

    private ErpVariableHelper() {
    }

    /** Those of the given dimensions that have variables in the model. */
    public static Set<Long> getExistVariableDimensionIds(Long modelId, List<Long> dimensionIds) {
        // A set, so a dimension with several variables still appears once.
        Set<Long> ids = new HashSet<>(16);
        // A null or empty list returns the empty set without querying.
        if (dimensionIds == null || dimensionIds.isEmpty()) {
            return ids;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "in", dimensionIds);
        for (DynamicObject row : QueryServiceHelper.query("eb_dimensionvariable", "dimension", new QFilter[]{filter})) {
            ids.add(row.getLong("dimension"));
        }
        return ids;
    }
}
