package kd.epm.eb.common.cache.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** A data set of a model, kept for its business model. */
public class Dataset extends BaseCache {
    private static final long serialVersionUID = 1L;

    private Long businessModelId = 0L;

    public static Dataset of(DynamicObject row) {
        if (row == null) {
            return null;
        }
        Dataset d = new Dataset();
        d.setId(row.getLong("id"));
        d.setNumber(row.getString("number"));
        d.setName(row.getString("name"));
        d.businessModelId = row.getLong("businessmodel");
        return d;
    }

    /** The first of the loaded data sets (by id), or null. */
    public static Dataset of(Map<Object, DynamicObject> rows) {
        return rows == null || rows.isEmpty() ? null : of(rows.values().iterator().next());
    }

    Long getBusinessModelId() {
        return businessModelId;
    }
}
