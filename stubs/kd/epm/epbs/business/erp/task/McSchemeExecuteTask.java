// Stand-in for the suite's shared services: the task that distributes schemes: for each scheme
// (parameter "schemeList") it opens a batch, writes a to-do item per detail of the scheme with a
// snapshot of the chosen record, and a notice to the receiving model.
package kd.epm.epbs.business.erp.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;

public class McSchemeExecuteTask extends AbstractTask {
    private static final String SCHEME = "epbs_mc_disscheme";
    private static final String DETAIL = "epbs_mc_disschemedetail";
    private static final String TODO = "epbs_mc_todolist";
    private static final String NOTICE = "epbs_mc_scheme_notice";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Object schemes = params == null ? null : params.get("schemeList");
        List<Object> schemeIds = schemes instanceof List ? new ArrayList<>((List<?>) schemes) : new ArrayList<>();
        int done = 0;
        List<String> errors = new ArrayList<>();
        for (Object schemeId : schemeIds) {
            DynamicObject scheme = QueryServiceHelper.queryOne(SCHEME, "id,number,model,tarmodel,tarbizmodel,tenant",
                    new QFilter("id", "=", schemeId).toArray());
            if (scheme == null) {
                errors.add("scheme " + schemeId + " does not exist");
                continue;
            }
            distribute(scheme);
            done++;
            feedbackProgress(done * 100 / schemeIds.size());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", errors.isEmpty());
        result.put("count", done);
        result.put("message", String.join("\n", errors));
        feedbackCustomdata(result);
    }

    private void distribute(DynamicObject scheme) {
        long batchId = ID.genLongId();
        String tenant = scheme.getString("tenant");
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject detail : QueryServiceHelper.query(DETAIL, "strategy,bizid,entitynumber,config",
                new QFilter("scheme", "=", scheme.get("id")).toArray(), "id")) {
            String entity = detail.getString("entitynumber");
            DynamicObject record = BusinessDataServiceHelper.loadSingle(detail.get("bizid"), entity);
            DynamicObject todo = BusinessDataServiceHelper.newDynamicObject(TODO);
            todo.set("batchid", batchId);
            todo.set("tenant", tenant);
            todo.set("strategy", detail.getString("strategy"));
            todo.set("entitynumber", entity);
            todo.set("bizid", detail.get("bizid"));
            todo.set("config", detail.getString("config"));
            if (record != null) {
                todo.set("biznumber", record.getString("number"));
                todo.set("data", JSON.toJSONString(snapshot(record)));
            }
            rows.add(todo);
        }
        DynamicObject notice = BusinessDataServiceHelper.newDynamicObject(NOTICE);
        notice.set("scheme", scheme.get("id"));
        notice.set("batchid", batchId);
        notice.set("srcmodel", scheme.get("model"));
        notice.set("tarmodel", scheme.get("tarmodel"));
        notice.set("tarbizmodel", scheme.get("tarbizmodel"));
        notice.set("tenantinfo", tenant);
        notice.set("status", McSchemeNoticeStatusEnum.NULL.getCode());
        rows.add(notice);
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** The record's plain values, by field. */
    private static Map<String, Object> snapshot(DynamicObject record) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = record.get(name);
            values.put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return values;
    }
}
