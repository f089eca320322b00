package kd.epm.eb.business.erp.receive.init;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.ReceiveSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.ReceiveTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

/**
 * Takes in received base data: the origin values come from the to-do item's snapshot (a JSON
 * object holding the record as JSON text), and a local record of the same number in the target
 * model becomes its mapping.
 */
public class ErpReceiveInitServiceImpl implements IErpReceiveInitService {

    protected ReceiveSchemeContext schemeContext;

    @Override
    public void setSchemeContext(ReceiveSchemeContext schemeContext) {
        this.schemeContext = schemeContext;
    }

    @Override
    public void addProperty(IModelCacheHelper modelCache, BizEntityLoadProperty property, McSchemeNoticeBean notice,
                            McToDoListBean todo, DynamicObject receiveData) {
        JSONObject record = snapshot(todo.getData());
        if (record != null) {
            receiveData.set("origindataname", record.getString("name"));
            receiveData.set("originseq", record.getLong("dseq") != null ? record.getLong("dseq") : record.getLong("seq"));
            receiveData.set("originparentid", id(record.get("parent")));
            receiveData.set("origindimensionnid", id(record.get("dimension")));
            receiveData.set("originviewid", id(record.get("view")));
        }
        receiveData.set("targetbiznumber", todo.getBizNumber());
        mapLocal(modelCache, property, notice, todo.getBizNumber(), receiveData);
    }

    /** Maps the record to the local record of the same number in the target model, if there is one. */
    protected void mapLocal(IModelCacheHelper modelCache, BizEntityLoadProperty property, McSchemeNoticeBean notice,
                            String number, DynamicObject receiveData) {
        DynamicObject local = number == null ? null : QueryServiceHelper.queryOne(property.getEntityNumber(), "id,number,name",
                new QFilter[]{new QFilter("model", "=", notice.getTarModelId()).and("number", "=", number)});
        if (local != null) {
            receiveData.set("mappingrelation", local.getLong("id"));
            receiveData.set("targetbizname", local.getString("name"));
            receiveData.set("tips", ReceiveTypeEnum.SETEDMAPPING.getValue());
        } else {
            receiveData.set("tips", ReceiveTypeEnum.NEEDNEW.getValue());
        }
    }

    /** Plain base data needs nothing more once saved. */
    @Override
    public void afterSave(ReceiveSchemeContext schemeContext, IModelCacheHelper modelCache, BizEntityLoadProperty property,
                          McSchemeNoticeBean notice) {
        this.schemeContext = schemeContext;
    }

    /** The record in a snapshot: the first value that is a JSON object (or JSON object text). */
    static JSONObject snapshot(String data) {
        if (data == null || !data.trim().startsWith("{")) {
            return null;
        }
        JSONObject json = JSON.parseObject(data);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                return (JSONObject) value;
            }
            if (value instanceof String && ((String) value).trim().startsWith("{")) {
                return JSON.parseObject((String) value);
            }
        }
        return json;
    }

    /** The id of a reference (an id, or an object with "id"). */
    static Long id(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            try {
                return Long.valueOf((String) value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
