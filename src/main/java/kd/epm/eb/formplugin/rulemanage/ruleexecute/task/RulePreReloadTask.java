/*
 * Preloads rule caches for the models named in a comma-separated modelNumber parameter, through
 * two entry points. The plain execute runs on the triggering node: for each model it finds, it
 * publishes one rule CacheReloadEvent carrying that model's business model ids. The broadcast
 * execute runs on the receiving nodes: it resolves the same models and loads each business model's
 * rules through the local rule cache. Neither entry point fails on unknown model numbers; they are
 * simply skipped.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.task;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.BroadcastTask;
import kd.bos.schedule.api.ShardingUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.EbCacheManager;
import kd.epm.eb.common.eventbus.event.CacheReloadEvent;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class RulePreReloadTask extends AbstractTask implements BroadcastTask {

    private static final Log log = LogFactory.getLog(RulePreReloadTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map,
                        ShardingUtil.BroadcastVO broadcastVO) throws KDException {
        //selfBroadcast 函数是自身节点不广播，此处是广播到其他节点
        log.info("规则缓存预加载定时任务参数：" + JSON.toJSONString(map));
        // MapUtils returns null for a null map or a missing key, so the task then does nothing
        // beyond logging.
        String modelNumber = MapUtils.getString(map, "modelNumber");
        if (StringUtils.isNotBlank(modelNumber)) {
            // The commons-lang3 split drops empty tokens but does not trim: "M1,,M2" gives
            // ["M1","M2"], while " M2" would not match.
            String[] array = StringUtils.split(modelNumber, ",");
            for (String showNumber : array) {
                DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id",
                        new QFilter("shownumber", "=", showNumber).toArray());
                // Unknown show numbers are skipped silently so that the other models are still
                // preloaded.
                if (model == null) {
                    continue;
                }
                List<Long> bizmodelIds = BusinessModelServiceHelper.getInstance().getBusModelIdsByModelId(model.getLong("id"));
                for (Long bizmodelId : bizmodelIds) {
                    // The returned rules are discarded; the call is made only for the local cache
                    // load it triggers.
                    RuleCacheService.getInstance().listRuleFromLocalCache(bizmodelId);
                }
            }
        }
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //selfBroadcast 函数是自身广播
        log.info("规则缓存预加载定时任务参数-selfBroadcast：" + JSON.toJSONString(map));
        String modelNumber = MapUtils.getString(map, "modelNumber");
        if (StringUtils.isNotBlank(modelNumber)) {
            String[] array = StringUtils.split(modelNumber, ",");
            for (String showNumber : array) {
                DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id",
                        new QFilter("shownumber", "=", showNumber).toArray());
                // Only found models publish an event, but an event is still sent when the model
                // has no business models, carrying an empty id list.
                if (model != null) {
                    long modelId = model.getLong("id");
                    List<Long> bizModelIds = BusinessModelServiceHelper.getInstance().getBusModelIdsByModelId(modelId);
                    //以业务场景维度处理
                    CacheReloadEvent.CacheReloadPayload payload = new CacheReloadEvent.CacheReloadPayload();
                    // One event per model carries all of its business model ids, so receivers
                    // reload at business-model granularity.
                    payload.setBizModelIds(bizModelIds);
                    CacheReloadEvent cacheReloadEvent = new CacheReloadEvent("rule", payload);
                    EbCacheManager.getInstance().broadcastCache(cacheReloadEvent);
                }

            }
        }
    }
}
