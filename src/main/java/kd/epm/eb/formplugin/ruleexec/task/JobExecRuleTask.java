/*
 * Re-reads every listed log each round, rebuilds the result list from scratch and reports the
 * integer mean of the logs' progress percentages, then waits 100 ms before the next round. The
 * list from the last round becomes the task's custom data once a stop condition holds.
 */
package kd.epm.eb.formplugin.ruleexec.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;

/**
 * 规则执行的进度任务：跟踪参数 logId（执行日志 eb_ruleexeccaselog 的 id，一个或 JSON 数组）所指的执行，
 * 直到都已结束（成功、失败或已取消）、任务被停止或超过一小时，期间反馈进度（各日志进度的平均）；
 * 结果（自定义数据）为各日志的 id、状态与信息。
 */
public class JobExecRuleTask extends AbstractTask {

    /**
     * Pause between polling rounds.
     */
    private static final long WAIT_MILLIS = 100L;
    /**
     * 3,600,000 ms is one hour, measured from the start of execute.
     */
    private static final long TIMEOUT_MILLIS = 3600_000L;
    private static final List<String> ENDED = Arrays.asList(ReportRuleExecStatusEnum.EXEC_END.getCode(),
            ReportRuleExecStatusEnum.EXEC_FAIL.getCode(), ReportRuleExecStatusEnum.EXEC_CANCEL_END.getCode());

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // String.valueOf accepts a number or text; "[1,2]" is parsed as a JSON array of ids and
        // "12" as a single id.
        String logIdText = String.valueOf(params.get("logId")).trim();
        List<Long> logIds = logIdText.startsWith("[") ? JSON.parseArray(logIdText, Long.class) : Arrays.asList(Long.valueOf(logIdText));
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        List<Map<String, Object>> logs = new ArrayList<>();
        while (true) {
            // Cleared every round, so the result holds only the latest round's rows.
            logs.clear();
            boolean ended = true;
            int progress = 0;
            for (DynamicObject log : QueryServiceHelper.query("eb_ruleexeccaselog", "id,status,progress,log", new QFilter("id", "in", logIds).toArray())) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", log.getLong("id"));
                item.put("status", log.getString("status"));
                item.put("log", log.getString("log"));
                logs.add(item);
                // Stays true only if every returned log has a finished status; with no rows it
                // stays true, so the loop ends after one round and reports 100.
                ended &= ENDED.contains(log.getString("status"));
                String percent = log.getString("progress");
                // A progress such as "45%" counts 45 and a null or empty one counts 0; logs at 40%
                // and 75% give 115 / 2 = 57.
                progress += percent == null || percent.isEmpty() ? 0 : Integer.parseInt(percent.replace("%", "").trim());
            }
            feedbackProgress(logs.isEmpty() ? 100 : progress / logs.size());
            // Checked after the feedback, so the final progress is reported before the loop ends.
            if (ended || isStop() || System.currentTimeMillis() > deadline) {
                break;
            }
            try {
                TimeUnit.MILLISECONDS.sleep(WAIT_MILLIS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops polling; the result is still fed back
                // below.
                Thread.currentThread().interrupt();
                break;
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("logs", logs);
        feedbackCustomdata(result);
    }
}
