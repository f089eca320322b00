/*
 * Runs as a scheduled task that rebuilds the rule graph for the model given by the "modelId"
 * parameter. It reports 30% progress before the rebuild, and on success reports 100% and sends a
 * status map of "true". On failure it reports 100% and rethrows as a business exception carrying
 * only the message, so no status map is sent.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.business.bizrule.RuleGraphService;

public class UpdateRuleRelationTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The parameter must be a Long, or the cast throws before any progress is reported.
        Long modelId = (Long) map.get("modelId");
        updateRules(modelId);
    }

    public void updateRules(Long modelId) {
        // 通讯之后回写后台的数据
        Map<String, Object> returnData = new HashMap<>(16);
        try {
            // 任务处理中30%；
            setProgress(30);

            RuleGraphService.getInstance().updateGraphByModel(modelId);

        } catch (Exception e) {
            setProgress(100);
            // Only the message survives; the original exception is not chained or logged here.
            throw new KDBizException(e.getMessage());
        }
        // 任务处理完成100%；
        setProgress(100);
        // 数据回写后台
        returnData.put("status", "true");
        doReturnData(returnData);
    }


    public void doReturnData(Map<String, Object> returnData) {
        // 数据回写，进度条100
        feedbackCustomdata(returnData);
    }

    public void setProgress(int progress) {
        feedbackProgress(progress);
    }
}
