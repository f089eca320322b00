package kd.epm.eb.business.erp.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.erp.enums.TemplateTipEnum;
import kd.epm.eb.common.orm.erp.EbReceiveData;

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

    /**
     * Fills one entry row per received template: the origin template, and the local template of
     * the same number when there is one (that one must get a new number first).
     */
    public static void fillEntryData(Long modelId, List<EbReceiveData> receiveTemplates, IDataModel model, EntryGrid grid) {
        List<String> numbers = new ArrayList<>(receiveTemplates.size());
        receiveTemplates.forEach(t -> numbers.add(t.getOrigindatanumberString()));
        Map<String, DynamicObject> localByNumber = new HashMap<>(16);
        for (DynamicObject local : QueryServiceHelper.query(TEMPLATE_ENTITY, "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId).and("number", "in", numbers)})) {
            localByNumber.put(local.getString("number"), local);
        }
        String entryKey = grid.getEntryKey();
        for (int row = 0; row < receiveTemplates.size(); row++) {
            EbReceiveData data = receiveTemplates.get(row);
            DynamicObject entry = model.getEntryRowEntity(entryKey, row);
            entry.set("originbizid", data.getOriginbizidLong());
            entry.set("receivenumber", data.getOrigindatanumberString());
            entry.set("receivename", data.getOrigindatanameString());
            DynamicObject local = localByNumber.get(data.getOrigindatanumberString());
            String tip = "";
            if (local != null) {
                entry.set("localtempid", local.getLong("id"));
                entry.set("localtempnumber", local.getString("number"));
                entry.set("localtempname", local.getString("name"));
                tip = TemplateTipEnum.NEED_MODIFY.getCode();
            }
            entry.set("tip", tip);
            changeStyle(grid, tip, row);
        }
    }

    /** Marks a row whose template number must be changed. */
    public static void changeStyle(EntryGrid grid, String tip, int row) {
        String color = TemplateTipEnum.NEED_MODIFY.getCode().equals(tip) ? "#FFE8E8" : "#FFFFFF";
        grid.setRowBackcolor(color, new int[]{row});
    }
}
