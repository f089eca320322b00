/*
 * Runs one sub-task of a distributed rule calculation. It decodes the sub-task's JSON parameters
 * into a RuleTaskParam and finds the rule, first in the business model's local rule cache and
 * otherwise by one direct read from RuleService. It then calculates and saves the rule's range and
 * hands the changed cells on so that downstream rule execution can be triggered. The JSON it
 * decodes is produced by RuleTaskSplitter.
 */
package kd.epm.eb.formplugin.ruleexec.task;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.taskdistributed.AbstractTaskExecutor;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.SubTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;
import kd.epm.eb.common.taskdistributed.model.TaskType;
import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 场景执行 – 规则执行计算
 * 场景-规则计算
 */

public class RuleTaskExecutor extends AbstractTaskExecutor {

    private static final Log log = LogFactory.getLog(RuleCacheService.class);

    public RuleTaskExecutor(TaskType taskType) {
        super(taskType);
    }

    /**
     * Does no preparation and returns no result.
     */
    @Override
    public TaskResult beforeExecute(MasterTask masterTask, SubTask subTask) {

        return null;
    }

    @Override
    public TaskResult execute(SubTask subTask) throws InterruptedException {

        //使用子任务的参数
        RuleTaskParam ruleTaskParam = SerializationUtils.fromJsonString(subTask.getTaskParam(), RuleTaskParam.class);
        Long ruleId = ruleTaskParam.getRuleId();

        //优先从缓存取
        RuleDto exeRule = null;
        RuleCacheContext context = RuleCacheService.getInstance().listRuleFromLocalCache(ruleTaskParam.getBizModelId());
        List<RuleDto> ruleDtoList = context.getRuleDtoList();
        // Ids are boxed Longs, so they are compared with equals; if the cache held duplicates the
        // first match is used.
        Optional<RuleDto> first = ruleDtoList.stream().filter(ruleDto ->
                ruleDto.getId().equals(ruleId)).findFirst();
        if (first.isPresent()) {
            exeRule = first.get();
        } else {//绕开缓存,即取一次
            // Reads only this rule id when the cache lacks it; an empty result leaves exeRule
            // null.
            List<RuleDto> list = RuleService.getInstance().listRule(ruleTaskParam.getBizModelId(), null, Collections.singletonList(ruleId));
            if (CollectionUtils.isNotEmpty(list))
                exeRule = list.get(0);
        }

        // A rule found in neither place fails the sub-task with a message naming the rule id.
        if (exeRule == null) {
            String msg = ResManager.loadResFormat("执行规则不存在：%1。",
                    "RuleCase_96", "epm-eb-formplugin", ruleId);
            throw new KDBizException(msg);
        }

        //确定规则执行范围  （行，列，页）
        Map<String, Set<String>> sub = ruleTaskParam.getCalcInfo();

        // The calculation covers only this single rule over the calcInfo range, with the row
        // member relations passed along from the parameter.
        AlgoCalcRequest request = new AlgoCalcRequest(ruleTaskParam.getModelId(), ruleTaskParam.getDataSetId(), sub, Collections.singletonList(exeRule));
        request.setRowMemberRelDims(ruleTaskParam.getRowMemberRelDims());
        request.setRowMemberRelList(ruleTaskParam.getRowMemberRelList());
        // The returned cells are the ones changed by this calculation, and they are what the push
        // to downstream rules works from.
        List<BGCell> currChangeCell = OlapCommService.getInstance().calcAndSave(request);
        //规则推动规则执行发起
        RuleExecCommand ruleExecCommand = new RuleExecCommand();
        // The three flags from the parameter and the rule's own status decide whether and how
        // downstream rule execution is triggered for the changed cells.
        ruleExecCommand.handlerPushToRuleExecution(ruleTaskParam.getDataSetId(), currChangeCell, ruleTaskParam.isPushRuleExecution(), ruleTaskParam.isCaseToExecution(), ruleTaskParam.isReleaseRulePushExecution(), exeRule.getStatus());

        return TaskResult.success(subTask.getId(), null);
    }

    @Override
    public int getTimeout(SubTask subTask) {
        //任务超时时间取任务类型的配置
        return taskType.getTimeout();
    }

}
