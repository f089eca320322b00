// Stand-in for the suite's shared services: reads a model's distribution strategies (entity epbs_mc_strategy) from the store.
package kd.epm.epbs.business.erp.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McStrategyBean;

public class ErpMcStrategyHelper {
    static final String ENTITY = "epbs_mc_strategy";

    /** The model's master strategies (those with no parent strategy), by number. */
    public static Map<String, McStrategyBean> getMasterBeans(Long modelId) {
        Map<String, McStrategyBean> beans = new LinkedHashMap<>();
        if (modelId == null) {
            return beans;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,number,parent", filter.toArray(), "number")) {
            if (row.get("parent") == null || row.getLong("parent") == 0L) {
                beans.put(row.getString("number"), new McStrategyBean(row.getLong("id"), row.getString("number")));
            }
        }
        return beans;
    }
}
