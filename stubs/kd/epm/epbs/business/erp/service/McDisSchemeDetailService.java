// Stand-in for the suite's shared services: writes a distribution scheme's details (entity epbs_mc_disschemedetail) to the store.
package kd.epm.epbs.business.erp.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;

public class McDisSchemeDetailService {
    static final String ENTITY = "epbs_mc_disschemedetail";
    private static final McDisSchemeDetailService INSTANCE = new McDisSchemeDetailService();

    public static McDisSchemeDetailService getInstance() {
        return INSTANCE;
    }

    /** Replaces the scheme's details of this strategy with the beans. */
    public void saveNewList(Long schemeId, String strategy, List<McDisSchemeDetailSaveBean> beans) {
        QFilter filter = new QFilter("scheme", "=", schemeId).and("strategy", "=", strategy);
        DeleteServiceHelper.delete(ENTITY, filter.toArray());
        if (beans == null || beans.isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>(beans.size());
        for (McDisSchemeDetailSaveBean bean : beans) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("scheme", schemeId);
            row.set("strategy", strategy);
            row.set("bizid", bean.getBizId());
            row.set("entitynumber", bean.getEntityNumber());
            row.set("type", bean.getType());
            row.set("config", bean.getConfig());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
