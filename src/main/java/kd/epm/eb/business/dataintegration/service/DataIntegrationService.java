package kd.epm.eb.business.dataintegration.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQCondition;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;

/**
 * Saved query conditions of data integration (entity eb_integration_query): the dimension filters
 * as JSON ("queryjson") and whether old data is deleted first ("isdeletedata").
 */
public class DataIntegrationService {

    private static final String ENTITY = "eb_integration_query";

    private DataIntegrationService() {
    }

    /**
     * The conditions of the given ids; with onlySchedule only those run by the schedule, with
     * defaultFirst the default condition comes first.
     */
    public static List<DataIntegrationQCondition> getDataIntegrationQueryMap(List<Long> conditionIds, boolean onlySchedule, boolean defaultFirst) {
        if (conditionIds == null || conditionIds.isEmpty()) {
            return Collections.emptyList();
        }
        QFilter filter = new QFilter("id", "in", conditionIds);
        if (onlySchedule) {
            filter.and("schedulestatus", "=", true);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,queryjson,isdeletedata,defaultshowstatus",
                new QFilter[]{filter}, defaultFirst ? "defaultshowstatus desc,id" : "id");
        List<DataIntegrationQCondition> conditions = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DataIntegrationQCondition condition = new DataIntegrationQCondition();
            condition.setId(row.getLong("id"));
            condition.setDelOldData(row.getBoolean("isdeletedata"));
            String json = row.getString("queryjson");
            condition.setQueryList(json == null || json.trim().isEmpty()
                    ? new ArrayList<>() : JSON.parseArray(json, DataIntegrationQuery.class));
            conditions.add(condition);
        }
        return conditions;
    }
}
