/*
 * Scheduled job that runs one or more rule execution cases of a single model, given the model's
 * show number and a comma-separated list of case numbers. It resolves the model and the matching
 * cases, then gathers the execution ranges of every range record marked for scheduled use, grouped
 * per case id. It stops before running anything if any requested case lacks such a range.
 * Otherwise it walks the cases in query order; for each one it assigns the inherited taskLogId and
 * ruleCase and then calls doExecute, which relies on both.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;

import org.apache.commons.collections4.CollectionUtils;

public class ExecuteRuleTask extends RuleExecCommand {


    private static final Log log = LogFactory.getLog(ExecuteRuleTask.class);


    /**
     * 入口
     *
     * @param map 数据格式 {"modelNumber":"体系编码", "caseNumber":"方案编码"}
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("执行规则定时任务参数：" + JSON.toJSONString(map));
        if (map == null) {
            throw new KDBizException(ResManager.loadKDString("查询不到体系或方案，体系编码或方案编码为空。",
                    "DataLockService_3", "epm-eb-budget"));
        }
        Object modelNumber = map.get("modelNumber");
        // A non-String value under caseNumber fails here with a ClassCastException before the null
        // check is reached.
        String caseNumber = (String) map.get("caseNumber");
        if (modelNumber == null || caseNumber == null) {
            throw new KDBizException(ResManager.loadKDString("查询不到体系或方案，体系编码或方案编码为空。",
                    "DataLockService_3", "epm-eb-budget"));
        }
        QFilter modelQfilter = new QFilter("shownumber", "=", modelNumber);
        DynamicObject modelDoj = QueryServiceHelper.queryOne("epm_model", "id,number", modelQfilter.toArray());
        // Split on commas without trimming: "C1,C2" gives ["C1","C2"], but "C1, C2" gives " C2",
        // which matches no case number.
        String[] caseNumbers = caseNumber.split(",");
        QFilter caseQfilter = new QFilter("number", "in", caseNumbers);
        // Cases are restricted to the given model. Requested numbers that do not exist in that
        // model are dropped without error, as long as at least one case matches.
        caseQfilter.and("model.shownumber", "=", modelNumber);
        DynamicObjectCollection caseDys = QueryServiceHelper.query("eb_ruleexeccase", "id,number,name", caseQfilter.toArray());
        if (modelDoj == null || caseDys == null || caseDys.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("查询不到体系或方案，体系编码：%1，方案编码：%2。",
                    "DataLockService_2", "epm-eb-budget", modelNumber, caseNumber));
        }

        long modelId = modelDoj.getLong("id");
        // Every found case is seeded with an empty list, so a case with no scheduled range still
        // has an entry and is caught by the emptiness check further down.
        Map<Long, List<String>> caseExecRangeStrListMap = new HashMap<>(caseDys.size());
        Set<Long> caseIdSet = caseDys.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        caseIdSet.forEach(e -> {
            List list = caseExecRangeStrListMap.put(e, Lists.newArrayListWithExpectedSize(16));
        });
        //查询定时执行的方案的执行范围
        QFilter qFilter = new QFilter("ruleexeccaseids.fbasedataid_id", "in", caseIdSet);
        qFilter.and("schedulestatus", "=", true);
        // Full objects are loaded rather than queried because ruleexeccaseids is a multi-valued
        // collection that must be walked per record.
        DynamicObject[] ruleCaseSelRanges = BusinessDataServiceHelper.load("eb_rulecaseexecrange", "ruleexeccaseids,execrange", qFilter.toArray());
        if (ruleCaseSelRanges != null && ruleCaseSelRanges.length > 0) {
            for (DynamicObject ruleCaseSelRange : ruleCaseSelRanges) {
                DynamicObjectCollection ruleExecCaseIds = ruleCaseSelRange.getDynamicObjectCollection("ruleexeccaseids");
                String execRange = ruleCaseSelRange.getString("execrange");
                // A range record linked to several cases adds its range string to each of them.
                // Linked ids outside the requested set also get entries here, but they are never
                // run, because the final loop walks only caseDys.
                for (DynamicObject ruleExecCaseId : ruleExecCaseIds) {
                    long ruleCaseId = ruleExecCaseId.getLong("fbasedataid_id");
                    //当调整此处添加代码时，请注意下caseExecRangeStrListMap每一个case对应的值集合都要有维度
                    List<String> execRangeStrList = caseExecRangeStrListMap.computeIfAbsent(ruleCaseId, (f) -> new ArrayList<>(16));
                    execRangeStrList.add(execRange);
                }
            }
        }
        //定时执行必须要执行范围 校验该信息
        Set<String> notHasScheduleExecRangeCaseSet = new HashSet<>(16);
        // The merge function keeps the first number if the query returns the same id twice,
        // instead of toMap throwing on the duplicate key.
        Map<Long, String> caseIdNumMap = caseDys.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("number"), (v1, v2) -> v1));
        // Example: cases 1 (C1) and 2 (C2) are requested and only case 1 has a scheduled range;
        // the set becomes {C2}, and the whole job fails naming C2 without running C1.
        caseExecRangeStrListMap.forEach((k, v) -> {
            if (CollectionUtils.isEmpty(v)) {
                notHasScheduleExecRangeCaseSet.add(caseIdNumMap.get(k));
            }
        });
        if (!notHasScheduleExecRangeCaseSet.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("%1方案编码找不到可用于定时执行的执行范围，请到规则执行方案列表执行范围中设置。",
                    "ExecuteRuleTask_0", "epm-eb-formplugin", StringUtils.join(notHasScheduleExecRangeCaseSet, ",")));
        }

        for (DynamicObject caseDy : caseDys) {
            String casNumber = caseDy.getString("number");
            /*
            每个方案各自记录日志。
            若体系下第二个方案执行失败，不影响第一个方案
             */
            taskLogId = RuleExecLogService.getInstance().createCronJonLog(modelId,
                    casNumber + "-" + caseDy.getString("name"));
            // The case entity is refreshed by number, and the range list is then looked up by the
            // refreshed object's id.
            DynamicObject doj = RuleCaseService.getInstance().updateCaseEntity(modelId, casNumber);

            ruleCase = RuleCase.of(doj, true, caseExecRangeStrListMap.get(doj.getLong("id")));
            // Runs with the taskLogId and ruleCase just assigned, so each case's execution is tied
            // to its own log entry.
            doExecute();
        }
    }
}
