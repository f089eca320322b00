package kd.epm.eb.common.sonmodel;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
}
