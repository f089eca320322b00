// Stand-in for the suite's shared services: reads the scheme notices (entity epbs_mc_scheme_notice) from the store.
package kd.epm.epbs.business.erp.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

public class McSchemeNoticeService {
    static final String ENTITY = "epbs_mc_scheme_notice";
    private static final String FIELDS = "id,scheme,batchid,srcmodel,tarmodel,tarbizmodel,tenantinfo,status";
    private static final McSchemeNoticeService INSTANCE = new McSchemeNoticeService();

    public static McSchemeNoticeService getInstance() {
        return INSTANCE;
    }

    /** The notice with this id, or null. */
    public McSchemeNoticeBean get(Long id) {
        if (id == null) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter("id", "=", id).toArray());
        if (row == null) {
            return null;
        }
        McSchemeNoticeBean bean = new McSchemeNoticeBean();
        bean.setId(row.getLong("id"));
        bean.setSchemeId(row.getLong("scheme"));
        bean.setBatchId(row.getLong("batchid"));
        bean.setSrcModelId(row.getLong("srcmodel"));
        bean.setTarModelId(row.getLong("tarmodel"));
        bean.setTarBizModelId(row.getLong("tarbizmodel"));
        bean.setTenantinfo(row.getString("tenantinfo"));
        bean.setStatus(row.getString("status"));
        return bean;
    }
}
