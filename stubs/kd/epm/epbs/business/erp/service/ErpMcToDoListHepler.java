// Stand-in for the suite's shared services: reads the to-do items of distribution batches (entity epbs_mc_todolist) from the store.
package kd.epm.epbs.business.erp.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

public class ErpMcToDoListHepler {
    static final String ENTITY = "epbs_mc_todolist";
    private static final String FIELDS = "id,bizid,biznumber,entitynumber,data";

    /** The ids of the to-do items of the notice's batch. */
    public static Set<Long> queryMcToDoIdSet(McSchemeNoticeBean notice) {
        Set<Long> ids = new LinkedHashSet<>();
        if (notice == null || notice.getBatchId() == null) {
            return ids;
        }
        QFilter filter = new QFilter("batchid", "=", notice.getBatchId());
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", filter.toArray(), "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The to-do items with these ids. */
    public static List<McToDoListBean> queryMcToDoList(Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return new ArrayList<>();
        }
        return query(new QFilter("id", "in", new ArrayList<>(ids)));
    }

    /** The to-do items of the tenant's batch, of this strategy and entity. */
    public static List<McToDoListBean> queryMcToDoList(String tenant, Long batchId, String strategy, String entityNumber) {
        QFilter filter = new QFilter("batchid", "=", batchId).and("strategy", "=", strategy)
                .and("entitynumber", "=", entityNumber);
        if (tenant != null) {
            filter.and("tenant", "=", tenant);
        }
        return query(filter);
    }

    private static List<McToDoListBean> query(QFilter filter) {
        List<McToDoListBean> beans = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, filter.toArray(), "id")) {
            McToDoListBean bean = new McToDoListBean();
            bean.setId(row.getLong("id"));
            bean.setBizId(row.getLong("bizid"));
            bean.setBizNumber(row.getString("biznumber"));
            bean.setEntityNumber(row.getString("entitynumber"));
            bean.setData(row.getString("data"));
            beans.add(bean);
        }
        return beans;
    }
}
