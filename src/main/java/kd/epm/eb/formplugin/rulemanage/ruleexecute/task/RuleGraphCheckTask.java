/*
 * Scheduled check that the stored dependency graph of a model's enabled rules still matches a
 * graph rebuilt from the current rule definitions. For each business model under the model, it
 * builds the old graph directly from the enabled rules. It then rebuilds the rules' right-hand
 * members through the model cache, filters them to enabled rules again, runs the year-value check
 * and builds adjacency nodes and a fresh DAG. If the two graphs differ, it sends an alert message
 * for the model; nothing is changed or repaired.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.task;

import com.alibaba.fastjson.JSON;
import com.google.common.graph.MutableGraph;

import java.util.Collections;
import java.util.List;
import java.util.Map;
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
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.AccountRelationTester;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;

public class RuleGraphCheckTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(RuleGraphCheckTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("检查规则定图任务参数：" + JSON.toJSONString(map));
        if (map == null) {
            throw new KDBizException(ResManager.loadResFormat("体系编码不存在。", "RuleGraphCheckTask_3",
                    "epm-eb-formplugin"));
        }
        Object modelNumber = map.get("modelNumber");
        QFilter modelQfilter = new QFilter("shownumber", "=", modelNumber);
        // The model is looked up by show number. An unknown number stops the job with an error
        // before any business model is checked.
        DynamicObject modelDoj = QueryServiceHelper.queryOne("epm_model", "id,number", modelQfilter.toArray());
        if (modelDoj == null) {
            throw new KDBizException(ResManager.loadResFormat("体系编码%1不存在。", "RuleGraphCheckTask_0",
                    "epm-eb-formplugin", modelNumber));
        }
        long modelId = modelDoj.getLong("id");
        // One comparison runs per business model of the model, so a model with several mismatching
        // business models gets several alerts.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_businessmodel", "id",
                new QFilter("model", "=", modelDoj.getLong("id")).toArray());
        for(DynamicObject dynamicObject : query) {
            long bizCtrlId = dynamicObject.getLong("id");
            List<RuleDto> enableRules = RuleService.getInstance().listRule(bizCtrlId, true, null);
            // Business models without enabled rules are skipped, since there is no graph to
            // compare.
            if (CollectionUtils.isEmpty(enableRules)) {
                log.info("enableRules 为空");
                continue;
            }
            MutableGraph<GraphNode> oldGraph = RuleGraphService.getInstance().getDagGraphByBizmodel(enableRules);

            // The same model cache is fetched on every loop pass because all business models here
            // belong to one model.
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            //通配符
            List<RuleDto> copyRules = RuleRelationService.getInstance().rebuildRightMember(enableRules, modelCache);
            AccountRelationTester accountRelationTester = new AccountRelationTester(false);
            //重新配置完右值后，再过滤启用的规则。否则两边不对称
            List<RuleDto> enableCopyRules = copyRules.stream().filter(RuleDto::getStatus).collect(Collectors.toList());
            RuleGraphService.getInstance().checkYearValueFun(enableCopyRules, modelCache);
            // The relation tester is created with false once per business model and passed into
            // node building only.
            List<GraphNode> nodes = RuleGraphService.getInstance().buildAdjNodeList(enableCopyRules, modelCache, accountRelationTester);
            new QFilter("modelid", "=", modelId);
            MutableGraph<GraphNode> newGraph = RuleGraphService.getInstance().buildDagGraph(nodes);
            log.info("构造DAG图:" + newGraph);

            // Guava graph equality compares directedness, the node set and the edge set, so any
            // added or missing dependency edge, or any node that compares unequal, triggers the
            // alert.
            if (!oldGraph.equals(newGraph)) {
                String title = ResManager.loadKDString("规则图检测告警", "RuleGraphCheckTask_1",
                        "epm-eb-formplugin");
                String messageDate = ResManager.loadResFormat("体系：%1，规则图出现问题，请升级规则依赖或联系管理员。", "RuleGraphCheckTask_2",
                        "epm-eb-formplugin", modelNumber);
                RuleExecutionService.getInstance().sendMessage(modelId, Collections.singletonList(title), title, messageDate);
            }
        }
    }
}
