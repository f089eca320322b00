package kd.epm.eb.business.rpa.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;

/**
 * Formula schemes of an RPA integration (entity eb_rpa_inte_formula_sche); one of them is the
 * default ("isdefault" = "1").
 */
public class RpaFormulaSchemeDao {

    private static final RpaFormulaSchemeDao INSTANCE = new RpaFormulaSchemeDao();
    private static final String FIELDS = "id,number,name,isdefault,model,model.id,rpainte,rpainte.id";
    private static final String DEFAULT_NUMBER = "default";

    public static RpaFormulaSchemeDao getInstance() {
        return INSTANCE;
    }

    private QFilter owner(Long modelId, Long rpaInteId) {
        return new QFilter("model", "=", modelId).and("rpainte", "=", rpaInteId);
    }

    /** Creates the default scheme of the integration when it has none. */
    public void createDefault(Long modelId, Long rpaInteId) {
        if (QueryServiceHelper.exists(RpaConstants.ENTITY_FORMULA_SCHEME, new QFilter[]{owner(modelId, rpaInteId)})) {
            return;
        }
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject(RpaConstants.ENTITY_FORMULA_SCHEME);
        scheme.set("model", modelId);
        scheme.set("rpainte", rpaInteId);
        scheme.set("number", DEFAULT_NUMBER);
        scheme.set("name", DEFAULT_NUMBER);
        scheme.set("isdefault", "1");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    /** The scheme marked as default, or null. */
    public DynamicObject getDefaultScheme(Long modelId, Long rpaInteId) {
        QFilter filter = owner(modelId, rpaInteId).and("isdefault", "=", "1");
        return BusinessDataServiceHelper.loadSingle(RpaConstants.ENTITY_FORMULA_SCHEME, FIELDS, new QFilter[]{filter});
    }

    /** The scheme created as the default one (by its number), or null. */
    public DynamicObject getDefaultNumberScheme(Long modelId, Long rpaInteId) {
        QFilter filter = owner(modelId, rpaInteId).and("number", "=", DEFAULT_NUMBER);
        return BusinessDataServiceHelper.loadSingle(RpaConstants.ENTITY_FORMULA_SCHEME, FIELDS, new QFilter[]{filter});
    }

    public DynamicObject load(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, RpaConstants.ENTITY_FORMULA_SCHEME, FIELDS);
    }

    /** Clears the default mark of the integration's other schemes. */
    public void updateIsNotDefault(Long modelId, Long rpaInteId, Long keepId) {
        QFilter filter = owner(modelId, rpaInteId).and("id", "!=", keepId).and("isdefault", "=", "1");
        DynamicObject[] schemes = BusinessDataServiceHelper.load(RpaConstants.ENTITY_FORMULA_SCHEME, FIELDS, new QFilter[]{filter});
        for (DynamicObject scheme : schemes) {
            scheme.set("isdefault", "0");
        }
        if (schemes.length > 0) {
            SaveServiceHelper.save(schemes);
        }
    }

    /** Whether another scheme of the integration has this number. */
    public boolean existsNumber(Long modelId, Long rpaInteId, Long id, String number) {
        return exists(modelId, rpaInteId, id, "number", number);
    }

    /** Whether another scheme of the integration has this name. */
    public boolean existsName(Long modelId, Long rpaInteId, Long id, String name) {
        return exists(modelId, rpaInteId, id, "name", name);
    }

    private boolean exists(Long modelId, Long rpaInteId, Long id, String field, String value) {
        QFilter filter = owner(modelId, rpaInteId).and(field, "=", value);
        if (id != null && id != 0L) {
            filter.and("id", "!=", id);
        }
        return QueryServiceHelper.exists(RpaConstants.ENTITY_FORMULA_SCHEME, new QFilter[]{filter});
    }
}
