package kd.epm.eb.business.erp.receive;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;

/**
 * The records received from a distribution (entity eb_receive_data): one per distributed record,
 * by batch, tenant and entity number, with the origin record and what it becomes locally.
 */
public class EbReceiveDataService {

    public static final String ENTITY = "eb_receive_data";

    private static final EbReceiveDataService INSTANCE = new EbReceiveDataService();

    public static EbReceiveDataService getInstance() {
        return INSTANCE;
    }

    /** The tenant of a notice as stored on the received records. */
    public String getTenantString(Object tenantInfo) {
        return tenantInfo == null ? "" : String.valueOf(tenantInfo);
    }

    private QFilter batchFilter(Long batchId, Object tenant, String entityNumber) {
        QFilter filter = new QFilter("batchid", "=", batchId).and("entitynumber", "=", entityNumber);
        String tenantString = getTenantString(tenant);
        if (!tenantString.isEmpty()) {
            filter.and("tenant", "=", tenantString);
        }
        return filter;
    }

    /** The received records of an entity in a batch, in their origin order. */
    public List<EbReceiveData> queryEbReceiveDataList(Long batchId, Object tenant, String entityNumber, String selectFields) {
        DynamicObjectCollection rows = queryDynamicObjectCollection(batchId, tenant, entityNumber, selectFields);
        List<EbReceiveData> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            list.add(toBean(row, EbReceiveData.class));
        }
        return list;
    }

    /** One received record, or null. */
    public EbReceiveData queryEbReceiveData(long id, String selectFields) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, selectFields, new QFilter[]{new QFilter("id", "=", id)});
        return row == null ? null : toBean(row, EbReceiveData.class);
    }

    /** The received records of an entity in a batch that are still to be taken in, in their origin order. */
    public DynamicObjectCollection queryDynamicObjectCollection(Long batchId, Object tenant, String entityNumber, String selectFields) {
        QFilter filter = batchFilter(batchId, tenant, entityNumber);
        return QueryServiceHelper.query(ENTITY, selectFields, new QFilter[]{filter}, "originseq");
    }

    /** All received records of an entity in a batch. */
    public DynamicObject[] queryAllDynamicObjectCollection(Long batchId, Object tenant, String entityNumber, String selectFields) {
        return QueryServiceHelper.query(ENTITY, selectFields, new QFilter[]{batchFilter(batchId, tenant, entityNumber)}, "id")
                .toArray(new DynamicObject[0]);
    }

    /** Whether the batch of the notice was already taken in (has received records). */
    public boolean exists(McSchemeNoticeBean notice) {
        QFilter filter = new QFilter("batchid", "=", notice.getBatchId());
        String tenant = getTenantString(notice.getTenantinfo());
        if (!tenant.isEmpty()) {
            filter.and("tenant", "=", tenant);
        }
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{filter});
    }

    /** Deletes the records of a batch. */
    public void deleteReceiveData(Long batchId, Object tenant) {
        QFilter filter = new QFilter("batchid", "=", batchId);
        String tenantString = getTenantString(tenant);
        if (!tenantString.isEmpty()) {
            filter.and("tenant", "=", tenantString);
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{filter});
    }

    /**
     * A record as an ORM pojo whose fields are named by column and type ("origindatanumberString"
     * holds the column "origindatanumber").
     */
    static <T> T toBean(DynamicObject row, Class<T> type) {
        Map<String, Object> values = new HashMap<>(16);
        for (Field field : type.getDeclaredFields()) {
            String column = field.getName().replaceAll("(Long|String|Integer|Int|Boolean|Date|BigDecimal)$", "");
            Object value = row.get(column);
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value != null) {
                values.put(field.getName(), value);
            }
        }
        return JSON.parseObject(JSON.toJSONString(values), type, Feature.SupportNonPublicField);
    }
}
