/*
 * Checks and looks up report instances in eb_reportprocess. checkReportProcessStatus tests one
 * instance id, and checkVimReportProcessStatus climbs an organisation's parents in the model cache
 * until some level has an instance. getTaskProcessToReportProcessMap joins task processes to
 * instances in memory through the string keys built by combination. All methods are static and
 * keep no state.
 */
package kd.epm.eb.common.reportprocess.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 编制实例的检查
 */
public class ReportProcessUtil {

    /** 编制实例是否存在（在审批单中打开时，须属于该单） */
    public static boolean checkReportProcessStatus(Long reportProcessId, Long approveBillId) {
        // A null or 0 id returns false without querying.
        if (reportProcessId == null || reportProcessId == 0L) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", reportProcessId);
        // A null or 0 bill id leaves the bill out of the condition, so only the existence of the
        // id is checked.
        if (approveBillId != null && approveBillId != 0L) {
            filter.and(new QFilter("approvebill", "=", approveBillId));
        }
        return QueryServiceHelper.exists("eb_reportprocess", filter.toArray());
    }

    /**
     * 组织没有自己的编制实例时（虚拟报表流程），取视图中最近一个有该模板该期间/版本/数据类型编制实例的上级组织的实例 id；
     * 给出审批单时须属于该单；没有时为 null
     */
    public static Long checkVimReportProcessStatus(Long modelId, Long templateId, Long entityId, Long approveBillId,
            Long periodId, Long versionId, Long dataTypeId, Long viewId) {
        Member member = ModelCacheContext.getOrCreate(modelId).getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityId);
        // Starts at the organisation itself and moves to each parent in the given view, with one
        // query per level, and the first level that has an instance wins. E.g. for C under B under
        // A, when C has none and B has one, B's id is returned and A is never queried. If no
        // member comes back for the organisation, the loop does not run and null is returned.
        for (Member org = member; org != null; org = org.getParent()) {
            QFilter filter = new QFilter("model", "=", modelId).and("template", "=", templateId).and("entity", "=", org.getId())
                    .and("period", "=", periodId).and("version", "=", versionId).and("datatype", "=", dataTypeId);
            if (approveBillId != null && approveBillId != 0L) {
                filter.and("approvebill", "=", approveBillId);
            }
            DynamicObject report = QueryServiceHelper.queryOne("eb_reportprocess", "id", filter.toArray());
            if (report != null) {
                return report.getLong("id");
            }
        }
        return null;
    }

    /**
     * The reports (eb_reportprocess) of task processes: the report of the same organisation and
     * template, in the year, data type and version of the task's pack; task process id to report
     * id, task processes without a report left out.
     */
    public static Map<Long, Long> getTaskProcessToReportProcessMap(Long modelId, Set<Long> taskProcessIds) {
        Map<Long, Long> result = new HashMap<>(16);
        if (taskProcessIds == null || taskProcessIds.isEmpty()) {
            return result;
        }
        Map<String, Long> taskProcessByKey = new HashMap<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        // Task processes carry year, data type and version through their task list, and each one
        // is indexed under org#template#year#datatype#version; when two task processes share a
        // key, only the later one stays in the index.
        for (DynamicObject taskProcess : QueryServiceHelper.query("eb_taskprocess",
                "id,org,template,task.tasklist.year as year,task.tasklist.datatype as datatype,task.tasklist.version as version",
                new QFilter("id", "in", taskProcessIds).toArray())) {
            orgIds.add(taskProcess.getLong("org"));
            taskProcessByKey.put(combination(taskProcess.getLong("org"), taskProcess.getLong("template"), taskProcess.getLong("year"),
                    taskProcess.getLong("datatype"), taskProcess.getLong("version")), taskProcess.getLong("id"));
        }
        // All instances of the model for the collected organisations are read at once and matched
        // in memory, with the instance's period taking the place of the task list's year. E.g.
        // task process 7 with org 10, template 20, year 30, data type 40 and version 50 gives key
        // 10#20#30#40#50, and an instance with entity 10, template 20, period 30, data type 40 and
        // version 50 maps 7 to that instance's id.
        for (DynamicObject report : QueryServiceHelper.query("eb_reportprocess", "id,entity,template,period,datatype,version",
                new QFilter("model", "=", modelId).and("entity", "in", orgIds).toArray())) {
            Long taskProcessId = taskProcessByKey.get(combination(report.getLong("entity"), report.getLong("template"),
                    report.getLong("period"), report.getLong("datatype"), report.getLong("version")));
            // If several instances match the same task process, the one read last stays in the
            // map.
            if (taskProcessId != null) {
                result.put(taskProcessId, report.getLong("id"));
            }
        }
        return result;
    }

    /**
     * The '#' separators keep keys apart that plain concatenation would merge, such as org 1 with
     * template 23 and org 12 with template 3.
     */
    private static String combination(long orgId, long templateId, long periodId, long dataTypeId, long versionId) {
        return orgId + "#" + templateId + "#" + periodId + "#" + dataTypeId + "#" + versionId;
    }
}
