/*
 * Reads and writes the float mappings of one model and integration. load returns the records
 * sorted by template number and then by range, and can keep only those that name a JQ range. save
 * turns RpaFloat values into records through fill, and stores inserts and updates together in one
 * save call.
 */
package kd.epm.eb.business.rpa.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaFloat;

/**
 * Float mappings of an RPA integration (entity eb_rpa_inte_float).
 */
public class RpaFloatDao {

    private static final RpaFloatDao INSTANCE = new RpaFloatDao();
    /**
     * Properties loaded by load. fill writes the eight plain mapping properties among them;
     * template.number is included because load sorts on it.
     */
    private static final String FIELDS = "id,model,rpainte,template,template.id,template.number,template.name,range,"
            + "jqnumber,jqrange,jqdbfname,jqdbffile";

    public static RpaFloatDao getInstance() {
        return INSTANCE;
    }

    /**
     * The float mappings of an integration; with onlyWithJqRange only those that name a JQ range.
     */
    public DynamicObject[] load(long modelId, long rpaInteId, boolean onlyWithJqRange) {
        QFilter filter = new QFilter("model", "=", modelId).and("rpainte", "=", rpaInteId);
        DynamicObject[] rows = BusinessDataServiceHelper.load(RpaConstants.ENTITY_FLOAT, FIELDS, new QFilter[]{filter}, "template.number,range");
        if (!onlyWithJqRange) {
            return rows;
        }
        // A null, empty or whitespace-only jqrange drops the row, so a value of "  " is excluded.
        return Arrays.stream(rows)
                .filter(row -> row.getString("jqrange") != null && !row.getString("jqrange").trim().isEmpty())
                .toArray(DynamicObject[]::new);
    }

    /** Inserts the new mappings and writes the changed ones over their records. */
    public void save(List<RpaFloat> insertList, List<RpaFloat> updateList) {
        // Both lists must be non-null; an empty list just adds nothing.
        List<DynamicObject> toSave = new ArrayList<>(insertList.size() + updateList.size());
        for (RpaFloat rpaFloat : insertList) {
            toSave.add(fill(BusinessDataServiceHelper.newDynamicObject(RpaConstants.ENTITY_FLOAT), rpaFloat));
        }
        for (RpaFloat rpaFloat : updateList) {
            // When no record with that id exists, a new object carrying the same id is filled in
            // its place rather than the entry being skipped.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(rpaFloat.getId(), RpaConstants.ENTITY_FLOAT);
            if (obj == null) {
                obj = BusinessDataServiceHelper.newDynamicObject(RpaConstants.ENTITY_FLOAT);
                obj.set("id", rpaFloat.getId());
            }
            toSave.add(fill(obj, rpaFloat));
        }
        // When both lists are empty, the save call is skipped.
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Sets every mapped property from the value, overwriting what was loaded; id is never changed
     * here.
     */
    private DynamicObject fill(DynamicObject obj, RpaFloat rpaFloat) {
        obj.set("model", rpaFloat.getModel());
        obj.set("rpainte", rpaFloat.getRpaInteId());
        obj.set("template", rpaFloat.getTemplate());
        obj.set("range", rpaFloat.getRange());
        obj.set("jqnumber", rpaFloat.getJqNumber());
        obj.set("jqrange", rpaFloat.getJqRange());
        obj.set("jqdbfname", rpaFloat.getJqDbfName());
        obj.set("jqdbffile", rpaFloat.getJqDbfFile());
        return obj;
    }
}
