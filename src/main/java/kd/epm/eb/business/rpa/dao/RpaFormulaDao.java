/*
 * Reads and writes the formula mappings of a model, integration and formula scheme. load narrows
 * by template unless the template id is 0, and sorts by examine number. save first deletes the
 * given ids. It then stores new and changed mappings together in one save call, using fill to copy
 * each RpaFormula onto a record.
 */
package kd.epm.eb.business.rpa.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaFormula;

/**
 * Formula mappings of an RPA integration (entity eb_rpa_inte_formula).
 */
public class RpaFormulaDao {

    private static final RpaFormulaDao INSTANCE = new RpaFormulaDao();
    private static final String FIELDS = "id,model,rpainte,template,template.id,template.number,formulascheme,examine,"
            + "examine.id,examine.number,examine.name,examine.formula,examine.maindimension,jqexamine,jqexamineformula,jqexaminetype";

    public static RpaFormulaDao getInstance() {
        return INSTANCE;
    }

    /** The formula mappings of a formula scheme; a template id of 0 means all templates. */
    public DynamicObject[] load(Long modelId, Long rpaInteId, long templateId, Long formulaSchemeId) {
        QFilter filter = new QFilter("model", "=", modelId).and("rpainte", "=", rpaInteId)
                .and("formulascheme", "=", formulaSchemeId);
        // The result of and is not kept, so the template condition takes effect only through
        // filter itself. For example, load(m, r, 0, s) returns the mappings of every template in
        // scheme s.
        if (templateId != 0L) {
            filter.and("template", "=", templateId);
        }
        return BusinessDataServiceHelper.load(RpaConstants.ENTITY_FORMULA, FIELDS, new QFilter[]{filter}, "examine.number");
    }

    /** Inserts the new mappings, writes the changed ones and deletes the removed ids. */
    public void save(List<RpaFormula> insertList, List<RpaFormula> updateList, Set<Long> deleteIds) {
        // Deletion runs before the saves, and a null or empty set skips it. An id that is in both
        // deleteIds and updateList is deleted, then not found by loadSingle, and is saved again as
        // a new object with that id.
        if (deleteIds != null && !deleteIds.isEmpty()) {
            DeleteServiceHelper.delete(RpaConstants.ENTITY_FORMULA, new QFilter[]{new QFilter("id", "in", deleteIds)});
        }
        // insertList and updateList must be non-null even when deleteIds is the only change.
        List<DynamicObject> toSave = new ArrayList<>(insertList.size() + updateList.size());
        for (RpaFormula formula : insertList) {
            toSave.add(fill(BusinessDataServiceHelper.newDynamicObject(RpaConstants.ENTITY_FORMULA), formula));
        }
        for (RpaFormula formula : updateList) {
            // A missing record is replaced by a new object that keeps the mapping's id, so the
            // update is not dropped.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(formula.getId(), RpaConstants.ENTITY_FORMULA);
            if (obj == null) {
                obj = BusinessDataServiceHelper.newDynamicObject(RpaConstants.ENTITY_FORMULA);
                obj.set("id", formula.getId());
            }
            toSave.add(fill(obj, formula));
        }
        // With nothing to insert or update, no save call is made.
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Copies all eight mapping properties onto the record and leaves id as it was.
     */
    private DynamicObject fill(DynamicObject obj, RpaFormula formula) {
        obj.set("model", formula.getModel());
        obj.set("rpainte", formula.getRpaInteId());
        obj.set("template", formula.getTemplate());
        obj.set("formulascheme", formula.getFormulaScheme());
        obj.set("examine", formula.getExamine());
        obj.set("jqexamine", formula.getJqExamine());
        obj.set("jqexamineformula", formula.getJqExamineFormula());
        obj.set("jqexaminetype", formula.getJqExamineType());
        return obj;
    }
}
