package kd.epm.eb.common.sonmodel;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BgmdMainSubControlHelper {

    private static final BgmdMainSubControlHelper INSTANCE = new BgmdMainSubControlHelper();

    private BgmdMainSubControlHelper() {
    }

    public static BgmdMainSubControlHelper getInstance() {
        return INSTANCE;
    }

    /** The ids of the sub models of the main model (eb_mainsubmodel_base: mainmodel, submodel). */
    public Set<Long> getAllSubIds(Long mainModelId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_mainsubmodel_base", "submodel",
                new QFilter("mainmodel", "=", mainModelId).toArray())) {
            ids.add(row.getLong("submodel"));
        }
        return ids;
    }

    /** Marks the records of the entity in the sub models with the sign of how the main model changed them. */
    public void updateSubSign(String entity, String sign, Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id,subsign", new QFilter("id", "in", ids).toArray());
        for (DynamicObject row : rows) {
            row.set("subsign", sign);
        }
        SaveServiceHelper.save(rows);
    }
}
