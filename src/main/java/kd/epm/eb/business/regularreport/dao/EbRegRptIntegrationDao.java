/*
 * Data access for integration schemes: a full load by id, a flat query, a check that a number is
 * unique within a model, and a copy operation. The copy loads the whole source scheme and clones
 * every property except id into a new record. Entry rows are cloned field by field so they get new
 * ids. A free number is then picked with checkNumberExisted before the copy is saved.
 */
package kd.epm.eb.business.regularreport.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Reads and copies the integration schemes of regulatory reports (eb_integration_regrpt).
 */
public class EbRegRptIntegrationDao {
    /**
     * Entity name used by every call in this class.
     */
    static final String ENTITY = "eb_integration_regrpt";
    /** Suffix of the number of a copy; a further suffix is added while the number is taken. */
    static final String COPY_SUFFIX = "_copy";

    /**
     * Single shared instance; the class holds no other mutable fields.
     */
    private static final EbRegRptIntegrationDao INSTANCE = new EbRegRptIntegrationDao();

    public static EbRegRptIntegrationDao getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the full record with its fields and entries, which is what the copy needs.
     */
    public DynamicObject loadSingle(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    /**
     * Flat query returning one row with only the requested fields.
     */
    public DynamicObject queryOne(String fields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(ENTITY, fields, filters);
    }

    /** Whether another scheme of the model already has the number. */
    public boolean checkNumberExisted(String number, Long modelId, Long schemeId) {
        QFilter filter = new QFilter("number", "=", number).and("model", "=", modelId);
        // A null or 0 scheme id excludes nothing; any other id keeps the scheme from clashing with
        // its own number.
        if (schemeId != null && schemeId != 0L) {
            filter.and("id", "!=", schemeId);
        }
        return QueryServiceHelper.exists(ENTITY, filter.toArray());
    }

    /** Saves a copy of the scheme, with its entries, under a new number. */
    public void copyRpaIntegration(Long id) {
        DynamicObject source = loadSingle(id);
        // An unknown id copies nothing.
        if (source == null) {
            return;
        }
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            // The id is skipped so the copy keeps the new id of its own record.
            if ("id".equals(name)) {
                continue;
            }
            Object value = source.get(name);
            // Entry collections are rebuilt row by row in the copy's own collection, without each
            // row's id, so the rows belong to the copy; all other values, references included, are
            // set as they are.
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject newRow = rows.addNew();
                    for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                        if (!"id".equals(p.getName())) {
                            newRow.set(p.getName(), row.get(p.getName()));
                        }
                    }
                }
            } else {
                copy.set(name, value);
            }
        }
        Object model = source.get("model");
        // The model field may hold a loaded record or a bare id; either way it gives the model id
        // for the number check.
        Long modelId = model instanceof DynamicObject ? ((DynamicObject) model).getLong("id") : source.getLong("model");
        // Tries number + _copy first, then _copy1, _copy2 and so on; e.g. with A01 and A01_copy
        // taken, the copy becomes A01_copy1.
        String number = source.getString("number") + COPY_SUFFIX;
        // A null scheme id checks the number against every scheme of the model, since the copy has
        // no id to exclude yet.
        for (int i = 1; checkNumberExisted(number, modelId, null); i++) {
            number = source.getString("number") + COPY_SUFFIX + i;
        }
        copy.set("number", number);
        SaveServiceHelper.save(new DynamicObject[]{copy});
    }
}
