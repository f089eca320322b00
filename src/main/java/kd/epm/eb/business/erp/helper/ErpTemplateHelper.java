package kd.epm.eb.business.erp.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The template step of receiving a distribution: the received templates (records of
 * eb_receive_data with entity number eb_templateentity) and the local numbers they get.
 */
public class ErpTemplateHelper {

    static final String RECEIVE_ENTITY = "eb_receive_data";
    static final String TEMPLATE_ENTITY = "eb_templateentity";

    private ErpTemplateHelper() {
    }

    /**
     * Writes the rows of the template step back to the batch's received templates: the local
     * number and name, the tip, and who changed it when.
     */
    public static void saveTemplateReceiveDatas(Long batchId, DynamicObjectCollection entries) {
        QFilter filter = new QFilter("batchid", "=", batchId).and("entitynumber", "=", TEMPLATE_ENTITY);
        DynamicObject[] received = BusinessDataServiceHelper.load(RECEIVE_ENTITY,
                "id,batchid,entitynumber,originbizid,targetbiznumber,targetbizname,tips,modifier,modifytime", new QFilter[]{filter});
        Map<Long, DynamicObject> byOrigin = new HashMap<>(received.length);
        for (DynamicObject data : received) {
            byOrigin.put(data.getLong("originbizid"), data);
        }
        List<DynamicObject> changed = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            DynamicObject data = byOrigin.get(entry.getLong("originbizid"));
            if (data == null) {
                continue;
            }
            data.set("targetbiznumber", entry.getString("localtempnumber"));
            data.set("targetbizname", entry.getString("localtempname"));
            data.set("tips", entry.getString("tip"));
            data.set("modifier", entry.get("modifier"));
            data.set("modifytime", entry.get("modifytime"));
            changed.add(data);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
