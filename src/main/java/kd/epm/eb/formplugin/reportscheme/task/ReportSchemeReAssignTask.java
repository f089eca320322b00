/*
 * Re-assigns report schemes as a background task: it reads a model id and three Base64-serialized
 * collections from the parameter map, builds the current period-variable values per dimension
 * number, and validates each assignment's version and data type. If any check fails, it shows a
 * notification and stops before writing anything. Otherwise, in one transaction, it creates report
 * processes and restamps the assignment records with the current user and time. In the same
 * transaction it copies the template sort order per scheme and deletes the remembered user state
 * of the report preparation page. Only after that does it put "success" under reAssignResult in
 * the back custom data.
 */
package kd.epm.eb.formplugin.reportscheme.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.job.viewplugintask.AbstractViewPluginTask;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.business.userremember.service.UserRememberService;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.reportscheme.helper.ReportSchemeEditHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 填报方案重新下达后台任务
 */
public class ReportSchemeReAssignTask extends AbstractViewPluginTask {


    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) {
        super.doExecute(requestContext, map);
        Long modelId = (Long) map.get("modelId");
        // The three collections arrive as Base64 strings and are turned back into objects with
        // unchecked casts, so a value of another type under a key fails here before any check
        // runs.
        Set<Long> schemeAssignIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64((String) map.get("schemeAssignIdSet"));
        Map<Long, Set<Long>> schemeAssignMap = (Map<Long, Set<Long>>) SerializationUtils.deSerializeFromBase64((String) map.get("schemeAssignMap"));
        Map<Long, DynamicObject> schemeAssignObjMap = (Map<Long, DynamicObject>) SerializationUtils.deSerializeFromBase64((String) map.get("schemeAssignObjMap"));

        // These three are shared accumulators passed to every checkAssignVersionAndDataType call;
        // the two message lists alone decide whether the task stops before writing.
        Map<Long, DynamicObject> tempMap = new HashMap<>(16);
        Collection<String> yearValidMsg = new ArrayList<>(16);
        List<String> errorMsg = new ArrayList<>(16);

        Map<Long, Map<String, Object>> schemeVariableByAssignId = ReportSchemeAssignService.getInstance().getSchemeVariableByAssignId(new ArrayList<>(schemeAssignIdSet));
        // Maps a dimension number to a map from a "number!name" variable label to the variable's
        // current number. For example, a row whose dimension resolves to "Period", with label
        // "PV01!Budget year" and JSON {"number":"Y1"}, gives {"Period": {"PV01!Budget year":
        // "Y1"}}.
        Map<String, Map<String, String>> currentVarValues = new HashMap<>(16);
        if (schemeVariableByAssignId != null) {
            DynamicObjectCollection dimensionInfo = QueryServiceHelper.query("epm_dimension", "id,number",
                    new QFilter[]{new QFilter("model", "=", modelId)});

            // Collectors.toMap throws IllegalStateException if the same id appears twice in the
            // query result.
            Map<Long, String> dimesionMap = dimensionInfo.stream().collect(Collectors.toMap(row -> row.getLong("id"), row -> row.getString("number")));
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("id", "in", schemeVariableByAssignId.keySet());
            DynamicObjectCollection eb_periodvariable = QueryServiceHelper.query("eb_periodvariable", "id,number,name",
                    qFilter.toArray());
            // The label joins the variable's number and name with '!', the same key form stored in
            // currentVarValues.
            Map<Long, String> periodVariableMap = eb_periodvariable.stream().collect(Collectors.toMap(p -> p.getLong("id"), p -> p.getString("number") + "!" + p.getString("name")));

            for (Map.Entry<Long, Map<String, Object>> entry : schemeVariableByAssignId.entrySet()) {
                Long key = entry.getKey();
                Map<String, Object> value = entry.getValue();
                Object dimension = value.get("dimension");
                String number = dimesionMap.get(IDUtils.toLong(dimension));
                String varNumber = periodVariableMap.get(key);
                Object jsonValue = value.get("variableJson");
                Map<String, Object> variableJson = null;
                // Only string values are parsed; a malformed string is logged and leaves
                // variableJson null, so the row is dropped by the check below.
                if (jsonValue instanceof String) {
                    try {
                        variableJson = JSONObject.parseObject((String) jsonValue, Map.class);
                    } catch (Exception e) {
                        log.error("jsonValue is not json string");
                    }
                }
                // A row counts only when the dimension number, the variable label and the parsed
                // JSON are all present. Rows with the same dimension number merge into one inner
                // map, and a later row overwrites an equal label.
                if (!StringUtils.isEmpty(number) && !StringUtils.isEmpty(varNumber) && variableJson != null) {
                    Map<String, String> varMap = currentVarValues.computeIfAbsent(number, k -> {
                        return new HashMap<>(16);
                    });
                    Object o = variableJson.get("number");
                    varMap.put(varNumber, o.toString());
                    currentVarValues.put(number, varMap);
                }
            }
        }

        // Every assignment id of every scheme is checked; an id with no row object in
        // schemeAssignObjMap is skipped without a message.
        for (Map.Entry<Long, Set<Long>> entry : schemeAssignMap.entrySet()) {
            Long schemeId = entry.getKey();
            Set<Long> value = entry.getValue();
            for (Long schemeAssignId : value) {
                DynamicObject entryRowEntity = schemeAssignObjMap.get(schemeAssignId);
                if (entryRowEntity == null) {
                    continue;
                }

                long dataTypeId = entryRowEntity.getLong("datatype.id");
                String dataTypeName = entryRowEntity.getString("datatype.name");

                long versionId = entryRowEntity.getLong("version.id");
                String versionName = entryRowEntity.getString("version.name");
                ReportSchemeEditHelper.checkAssignVersionAndDataType(modelId, schemeId, versionId, dataTypeId, versionName, dataTypeName, tempMap, currentVarValues,
                        yearValidMsg, errorMsg);
            }
        }
        // Year-validation messages take precedence. They are shown together in one error
        // notification, using the collection's toString, and the task ends with no data written
        // and no result set.
        if (CollectionUtils.isNotEmpty(yearValidMsg)) {
            getView().showErrorNotification(yearValidMsg.toString());
            return;
        }

        // Remaining range errors are shown in one dialog, one message per line, and again nothing
        // is written.
        if (CollectionUtils.isNotEmpty(errorMsg)) {
            getView().showMessage(ResManager.loadKDString("下达数据不在编制表的范围内，请检查编制模板。", "ReportSchemeAssignPlugin_11", "epm-eb-formplugin", new Object[0]),
                    String.join("\n", errorMsg), null);
            return;
        }


        // 开启事务
        try (TXHandle th = TX.required()) {
            // The write steps share the transaction opened above. Any exception marks it for
            // rollback, so none of them persists, and shows the request's trace id. It then
            // returns without setting reAssignResult.
            try {
                ReportProcessAggService.getInstance().createReportProcessBySchemeAssign(modelId, schemeAssignIdSet);
                updateAssignRecord(schemeAssignIdSet);

                // Sort copying runs after the assignment records are saved. The remembered state
                // deleted next is keyed by application index, form id and model id joined by
                // backticks.
                copySchemeTemplateSortToAssign(schemeAssignMap);

                // 清除报表编制页面的用户记忆
                UserRememberService.getInstance().deleteUserRemember(
                        null, new StringBuilder().append(ApplicationTypeEnum.BGM.getIndex()).append('`').append("bgm_rptpreparation")
                                .append("`").append(modelId).toString());
            } catch (Exception e) {
                // 回滚事务
                th.markRollback();
                getView().showErrorNotification(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。",
                        "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
                return;
            }
        }
        // 回传执行结果
        getBackCustomData().put("reAssignResult", "success");
    }

    // 方案重新下达编辑更新下达记录责任人为当前操作人
    private void updateAssignRecord(Set<Long> assignIds) {
        // Loads full eb_schemeassign objects by id, taking the entity type from a freshly created
        // empty object.
        DynamicObject[] load = BusinessDataServiceHelper.load(assignIds.toArray(), BusinessDataServiceHelper.newDynamicObject("eb_schemeassign").getDynamicObjectType());
        Map<Long, String> applyscope = new HashMap<>(16);
        if (load != null && load.length > 0) {
            // The apply scope of all distinct schemes is read in a single query rather than once
            // per record.
            Set<Long> scheme = Arrays.stream(load).map(x -> x.getLong("scheme.id")).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(scheme)) {
                DynamicObjectCollection query = QueryServiceHelper.query("eb_rptscheme", "id,applyscope", new QFilter[]{new QFilter("id", "in", scheme)});
                for (DynamicObject dynamicObject : query) {
                    applyscope.put(dynamicObject.getLong("id"), dynamicObject.getString("applyscope"));
                }
            }
            for (DynamicObject dynamicObject : load) {
                // Each record gets the current user and time. Apply scope is copied only when its
                // scheme has a non-empty value; otherwise the record keeps its own.
                dynamicObject.set("assigner", UserUtils.getUserId());
                dynamicObject.set("assigntime", TimeServiceHelper.now());
                if (!applyscope.isEmpty()) {
                    String s = applyscope.get(dynamicObject.getLong("scheme.id"));
                    if (StringUtils.isNotEmpty(s)) {
                        dynamicObject.set("applyscope", s);
                    }
                }
            }
            // All records are saved in one batch; when called from doExecute this runs inside the
            // open transaction and rolls back with it.
            SaveServiceHelper.save(load);
        }
    }

    /**
     * 复制新的sort到下达中
     */
    private void copySchemeTemplateSortToAssign(Map<Long, Set<Long>> schemeAssignMap) {
        // A null or empty map does nothing.
        if (schemeAssignMap == null || schemeAssignMap.size() == 0) {
            return;
        }
        for (Map.Entry<Long, Set<Long>> entry : schemeAssignMap.entrySet()) {
            Long key = entry.getKey();
            Set<Long> value = entry.getValue();
            // One copy call is made per scheme, passing that scheme's full set of assignment ids.
            ReportSchemeTemplateSortService.getInstance().copyTemplateSort(key, value);
        }
    }
}
