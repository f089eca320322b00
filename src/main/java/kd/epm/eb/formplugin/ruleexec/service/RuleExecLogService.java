/*
 * Keeps the rule-execution task logs and their detail rows up to date: it creates logs with a
 * place in a per-queue order, cancels queued or running tasks, renumbers that order, and records
 * status, progress and messages. Order reads and writes in createJonLog, createTaskLog,
 * cancelTaskLogsOrder and updateTaskLogOrderInQueue run under one distributed lock keyed by queue
 * id, so two callers cannot take the same order. Cancelling runs in a fixed sequence: statuses
 * change first, which yields per-queue counts of cancelled queued tasks. Those counts then shift
 * the remaining orders and clear cached job entries, and last the cancelled ids are cached.
 * Progress is set to 100% on completion and is recomputed from the detail rows when an error
 * message arrives.
 */
package kd.epm.eb.formplugin.ruleexec.service;

import com.google.common.collect.Sets;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.status.DetailRuleExecStatusEnum;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.report.ruleexec.RuleCaseExecExceptionHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecLog;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.enums.TaskLogTypeEnum;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleExecRequest;
import kd.epm.eb.spread.report.ruleexec.entity.request.ReportRuleTaskRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 任务日志service
 */
public class RuleExecLogService {
    private static final Log log = LogFactory.getLog(RuleExecLogService.class);

    /**
     * One shared instance; the constructor is private, so callers reach it only through
     * getInstance.
     */
    private static final RuleExecLogService taskLogService = new RuleExecLogService();
    /**
     * 删除文件的过期时间 两天
     */
    public static final long fileDeleteTimeout = 2 * 24 * 60 * 60 *1000L;
    /**
     * 尝试获取锁的时间
     */
    private static final long lockTryTime = 5000L;

    public static RuleExecLogService getInstance() {
        return taskLogService;
    }

    private RuleExecLogService() {
    }

    /**
     * Executing and queued are the only statuses that can be cancelled; this set serves both as a
     * query filter and as a membership test.
     */
    public static final Set<String> canCancelStatus =
            Sets.newHashSet(ReportRuleExecStatusEnum.EXEC_ING.getCode(),
                    ReportRuleExecStatusEnum.QUEUE.getCode());


    /**
     * 根据 日志的ID获取可以取消的任务日志
     *
     * @param taskLogIds 任务日志的ID集合
     * @return 可以取消的任务日志的ID集合
     */
    public Set<Long> getCanCancelTaskLogIds(Set<Long> taskLogIds) {
        Set<Long> result = new HashSet<>(16);
        // Ids that are not found, or whose status is not cancellable, are left out of the result,
        // so it may be smaller than the input.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_ruleexeccaselog",
                "id, status", new QFilter[]{new QFilter("id", "in", taskLogIds)});
        for (DynamicObject dynamicObject : query) {
            String status = dynamicObject.getString("status");
            if (canCancelStatus.contains(status)) {
                result.add(dynamicObject.getLong("id"));
            }
        }
        return result;
    }

    /**
     * 取消选中的任务日志
     */
    public void cancelTaskLogs(Set<Long> taskLogIds) {
        // Status must change first because the returned per-queue counts of cancelled queued tasks
        // drive the reordering that follows.
        Map<Long, Integer> canceledQueueIdCountMap = cancelTaskLogsStatus(taskLogIds);
        // 需要进行获取全局锁，操作对应队列中的待执行顺序。
        cancelTaskLogsOrder(canceledQueueIdCountMap);
        RuleCaseExecExceptionHelper.getInstance().cacheCancelTaskLogIds(taskLogIds);
    }

    /**
     * Returns queue id to the number of queued tasks cancelled; running tasks move to
     * cancel-in-progress and are not counted. An empty input returns an empty map without
     * querying. If none of the ids is cancellable, it throws.
     */
    public Map<Long, Integer> cancelTaskLogsStatus(Set<Long> taskLogIds) {
        Map<Long, Integer> canceledQueueIdCountMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(taskLogIds)) {
            return canceledQueueIdCountMap;
        }
        QFilter qFilter = new QFilter("id", "in", taskLogIds);
        qFilter.and("status", "in", canCancelStatus);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_ruleexeccaselog",
                "id, status,queueid", qFilter.toArray());
        if (CollectionUtils.isEmpty(query)) {
            throw new KDBizException(ResManager.loadKDString("请选择状态为“正在导出”或“排队中”的执行记录。", "RuleCase_50", "epm-eb-formplugin"));
        }
        // The statement checks the status again, so a row whose status changed after the query is
        // not overwritten; cancelled rows also get order 0.
        String updateSql = "update t_eb_ruleexeccaselog set fstatus = ?, forder = 0,"
                + "fmodifier = ?, fenddate = ? where fid = ? and fstatus in ('0', '6') ";
        List<Object[]> paramsList = new ArrayList<>(16);
        long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        for (DynamicObject dynamicObject : query) {
            // Slots follow the placeholders: new status, modifier, end date, then the id.
            Object[] paramArray = new Object[4];
            long id = dynamicObject.getLong("id");
            paramArray[3] = id;
            String status = dynamicObject.getString("status");
            if (ReportRuleExecStatusEnum.QUEUE.getCode().equalsIgnoreCase(status)) {
                // 是 排队中的，直接修改状态

                // 设置为 被取消导出的
                paramArray[0] = ReportRuleExecStatusEnum.EXEC_CANCEL_END.getCode();
                // 记录队列对应的 取消的任务的数量。用于重新计算 执行顺序order。
                // 获取该队列的id
                Long queueid = dynamicObject.getLong("queueid");
                // Counts per queue; for example, two queued logs cancelled in queue 5 give the
                // entry {5: 2}.
                Integer count = canceledQueueIdCountMap.get(queueid);
                if (count == null) {
                    count = 1;
                } else {
                    count++;
                }
                canceledQueueIdCountMap.put(queueid, count);
            } else if (ReportRuleExecStatusEnum.EXEC_ING.getCode().equalsIgnoreCase(status)) {
                // 正在执行的，修改状态，
                // 设置为 取消导出中
                paramArray[0] = ReportRuleExecStatusEnum.EXEC_CANCEL_ING.getCode();
            }
            // 操作人为当前操作人
            paramArray[1] = userId;
            paramArray[2] = now;
            paramsList.add(paramArray);
        }
        if (CollectionUtils.isNotEmpty(paramsList)) {
            DB.executeBatch(DBRoute.of("epm"), updateSql, paramsList);
        }
        return canceledQueueIdCountMap;
    }

    /**
     * 取消导出后，根据队列中的被取消的数量对队列中的任务重新排序，这里对取消的任务配置的公式进行清除。
     *
     * @param canceledQueueIdCountMap 被取消的 队列id map 。key：队列的id  value：被取消任务的数量
     */
    private void cancelTaskLogsOrder(Map<Long, Integer> canceledQueueIdCountMap) {
        // The lock key uses the controller's current queue id, not the queue ids in the map, so it
        // matches the key the creation methods lock on. tryLock waits up to 5000 ms before the
        // busy error is thrown, and try-with-resources releases the lock.
        DLock lock = DLock.create("eb/taskLogServiceUpdateQueue/" + ReportExportDataController.currentQueueId);
        try (DLock ignored = lock) {
            if (!lock.tryLock(lockTryTime)) {
                throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "RuleCase_51", "epm-eb-formplugin"));
            }
            // An empty map returns only after the lock is taken, and nothing is written.
            if (canceledQueueIdCountMap == null || canceledQueueIdCountMap.size() == 0) {
                return;
            }
            List<Object[]> params = new ArrayList<>(16);
            for (Map.Entry<Long, Integer> entry : canceledQueueIdCountMap.entrySet()) {
                Long queueId = entry.getKey();
                Integer count = entry.getValue();

                // Tracks orders already given out in this queue so that the clamp below does not
                // hand two tasks the same order.
                Set<Integer> hasNewOrders = new HashSet<>(16);

                QFilter qFilter = new QFilter("queueid", "=", queueId);
                // status 不为正在取消中的任务，这里的任务正在执行中的任务，（正在执行中当前也会进行重新排队）也在重新排序，不能进行发送操作。
                qFilter.and("status", "!=", ReportRuleExecStatusEnum.EXEC_CANCEL_ING.getCode());

                // Sorted by ascending order, so earlier tasks claim the low new orders first; this
                // includes just-cancelled rows, whose order is now 0.
                DynamicObjectCollection taskLogs =
                        QueryServiceHelper.query("eb_ruleexeccaselog", "order, id, model,message, executor, status",
                                new QFilter[]{qFilter},
                                "order");
                if (CollectionUtils.isNotEmpty(taskLogs)) {
                    Date now = TimeServiceHelper.now();
                    long userId = UserUtils.getUserId();
                    for (DynamicObject taskLog : taskLogs) {
                        int order = taskLog.getInt("order");
                        long id = taskLog.getLong("id");
                        Object[] param = new Object[4];
                        // 增加取消reject执行的任务的末尾处理，即将某个被取消的位置的任务的order设置为上一个执行中的order+1，
                        // 以保证不会发生空顺位的问题。
                        int newOrder = order - count <= 0 ? 1 : order - count;
                        if (hasNewOrders.contains(newOrder)) {
                            newOrder++;
                        }
                        hasNewOrders.add(newOrder);
                        param[0] = newOrder;
                        param[1] = now;
                        param[2] = userId;
                        param[3] = id;
                        params.add(param);
                        // 清除 缓存中的被取消的任务
                        String message = taskLog.getString("message");
                        long model = taskLog.getLong("model");
                        long creater = taskLog.getLong("executor");
                        // Any row in the queue already in cancelled-end status has its cached job
                        // entry cleared, not only rows cancelled in this call.
                        if (ReportRuleExecStatusEnum.EXEC_CANCEL_END.getCode().equalsIgnoreCase(taskLog.getString("status"))) {
                            this.clearTaskLogCache(message, model, id, creater);
                        }
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(params)) {
                // 这次修改，限制只会调整排队中的任务的顺序，正在执行的任务，都是原地等待。
                // 概率上不会影响 正在执行任务的 顺序。
                String updateSql = "update t_eb_ruleexeccaselog set forder = ?, fenddate = ?, fmodifier = ?  where fid = ? and fstatus = '6' ";
                DB.executeBatch(DBRoute.of("epm"), updateSql, params);
            }
        }
    }

    /**
     * 清除指定的任务日志中的 公式执行状态
     *
     * @param message   任务日志id ， 这里放的是计算了 hashcode
     * @param modelId   模型id
     * @param id        id
     * @param createrId 创建人的id
     */
    public void clearTaskLogCache(String message, Long modelId, Long id, Long createrId) {
        // Only the message is used here: it holds the request hash code stored at creation, and it
        // keys the entry in the model's job-info cache. An empty message is skipped.
        if (StringUtils.isNotEmpty(message)) {
            ReportRuleExecJobCacheHelper.remove(ReportRuleExecJobCacheHelper.getRuleCaseExecJobInfoCacheKey(modelId), message);
        }
    }


    /**
     * 更新指定队列中任务的顺序
     */
    public void updateTaskLogOrderInQueue() {
        // Renumbers the queued tasks of the current queue as 1..n in their existing order, closing
        // gaps; for example, orders 2, 5, 9 become 1, 2, 3.
        DLock lock = DLock.create("eb/taskLogServiceUpdateQueue/" + ReportExportDataController.currentQueueId);
        try (DLock ignored = lock) {
            if (!lock.tryLock(lockTryTime)) {
                throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "RuleCase_51", "epm-eb-formplugin"));
            }
            int index = 1;
            String sql = "update t_eb_ruleexeccaselog set forder = ?, fenddate = ?, fmodifier = ?  where fid = ?";
            List<Object[]> params = new ArrayList<>(16);
            QFilter qFilter = new QFilter("status", "=", ReportRuleExecStatusEnum.QUEUE.getCode());
            qFilter.and("queueid", "=", ReportExportDataController.currentQueueId);
            DynamicObjectCollection query = QueryServiceHelper.query("eb_ruleexeccaselog",
                    "id", new QFilter[]{qFilter}, "order");
            Date now = TimeServiceHelper.now();
            long userId = UserUtils.getUserId();
            for (DynamicObject dynamicObject : query) {
                Object[] param = new Object[4];
                param[0] = index;
                param[1] = now;
                param[2] = userId;
                param[3] = dynamicObject.getLong("id");
                params.add(param);
                index++;
            }
            if (CollectionUtils.isNotEmpty(params)) {
                DB.executeBatch(DBRoute.of("epm"), sql, params);
            }
        }
    }

    /**
     * 更新单个任务日志的顺序为指定的index
     */
    public void updateTaskLogOrder(Long taskLogId, int order) {
        // A null or empty id does nothing; this write takes no queue lock.
        if (IDUtils.isNotEmptyLong(taskLogId)) {
            String sql = "update t_eb_ruleexeccaselog set forder = ?, fenddate = ?, fmodifier = ? where fid = ?";
            Object[] param = new Object[4];
            param[0] = order;
            param[1] = TimeServiceHelper.now();
            param[2] = UserUtils.getUserId();
            param[3] = taskLogId;
            DB.execute(DBRoute.of("epm"), sql, param);
        }
    }

    /**
     * 更新日志的执行状态（主任务）
     * 如果正在取消中且传入的状态为执行结束，那么不再更新状态。
     */
    public void updateExecStatus(Long logId, String url, String status, String message) {
        // When the stored status is cancel-in-progress and the incoming status is end, status and
        // progress are left alone so the cancellation is not undone. A message is still saved. A
        // blank status leaves the stored status unchanged.
        if (IDUtils.isNotEmptyLong(logId)) {
            DynamicObject doj = BusinessDataServiceHelper.loadSingle(logId, "eb_ruleexeccaselog");
            if (doj != null) {
                // 如果在执行结束的时候，状态是正在取消，不进行修改。
                if (!(ReportRuleExecStatusEnum.EXEC_CANCEL_ING.getCode().equalsIgnoreCase(doj.getString("status"))
                        && ReportRuleExecStatusEnum.EXEC_END.getCode().equals(status))) {
                    if (ReportRuleExecStatusEnum.EXEC_END.getCode().equals(status)) {
                        doj.set("progress", "100%");
                    }
                    if (StringUtils.isNotBlank(status)) {
                        doj.set("status", status);
                    }
                }
                // 如果错误信息不为空
                if (StringUtils.isNotBlank(message)) {
                    // 会显示在页面上
                    doj.set("log", message);
                    // Runs after progress may have been set to 100% above, so an end status that
                    // arrives with a message has its progress recomputed from the detail rows.
                    updateLastOneFailProgress(doj);
                }
                SaveServiceHelper.update(doj);
            }
        }
    }

    /**
     * 执行率的处理
     *
     * @param doj 主任务的单据的对象
     */
    private void updateLastOneFailProgress(DynamicObject doj) {
        if (doj == null) {
            return;
        }
        // Acts only on finished tasks; any other progress value stays as it is.
        if ("100%".equals(doj.getString("progress"))) {
            // 已经执行完的任务
            // 得到 当前主任务所有的子任务
            DynamicObjectCollection detailExecLogs = QueryServiceHelper.query("eb_rulecaselogdetaill",
                    "status",
                    new QFilter("mainlog", "=", doj.getLong("id")).toArray());
            // Counts detail rows up to the first failure and excludes that row. With 4 details
            // where the third fails, the count reaches 3, drops to 2, and progress becomes 2/4,
            // shown as "50%". With no failure it is 100%, and with no rows getRatio(0, 0) gives
            // "0%". The query sets no row order.
            int preSuccessCount = 0;
            for (DynamicObject detailExecLog : detailExecLogs) {
                preSuccessCount++;
                // 只有实体执行完成（子任务）有一个失败，则任务为失败（主任务）
                if (ReportRuleExecStatusEnum.EXEC_FAIL.getCode().equals(detailExecLog.getString("status"))) {
                    preSuccessCount--;
                    break;
                }
            }

            doj.set("progress", getRatio(preSuccessCount,detailExecLogs.size()));
        }
    }

    /**
     * 更新进度（主任务）
     */
    public void updateExecLogProgress(Long logId, String progress) {
        // A blank progress or a missing log does nothing.
        if (IDUtils.isNotEmptyLong(logId)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(logId, "eb_ruleexeccaselog");
            if (dynamicObject != null && StringUtils.isNotBlank(progress)) {
                // A log that is already finished always shows 100%, whatever progress is passed
                // in.
                if (ReportRuleExecStatusEnum.EXEC_END.getCode().equals(dynamicObject.getString("status"))) {
                    progress = "100%";
                }
                dynamicObject.set("progress", progress);
                SaveServiceHelper.update(dynamicObject);
            }

        }
    }

    /**
     * 生成定时任务的日志
     */
    public Long createCronJonLog(long modelId, String caseNumber) {
        // Scheduled-job logs get no queue id and no order, and are created without the lock.
        RuleExecLog ruleExecLog = new RuleExecLog();
        ruleExecLog.setModelId(modelId);
        ruleExecLog.setCaseName(caseNumber);
        ruleExecLog.setTaskLogTypeEnum(TaskLogTypeEnum.corn_job_exec);
        return ruleExecLog.create();

    }

    /**
     * 生成任务日志
     */
    public Long createJonLog(long modelId, String caseName) {
        // Runs under the queue lock so the next order is read and used atomically with the insert.
        DLock lock = DLock.create("eb/taskLogServiceUpdateQueue/" + ReportExportDataController.currentQueueId);
        try (DLock ignored = lock) {
            if (!lock.tryLock(lockTryTime)) {
                throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "RuleCase_51", "epm-eb-formplugin"));
            }
            Integer order = getOrder(ReportExportDataController.currentQueueId);
            RuleExecLog ruleExecLog = new RuleExecLog();
            ruleExecLog.setModelId(modelId);
            ruleExecLog.setCaseName(caseName);
            ruleExecLog.setTaskLogTypeEnum(TaskLogTypeEnum.job_exec);
            ruleExecLog.setQueueId(ReportExportDataController.currentQueueId);
            ruleExecLog.setTaskLogTypeEnum(TaskLogTypeEnum.job_exec);
            // When the queue has no queued tasks, getOrder returns null and the order is left
            // unset.
            if (order != null) {
                ruleExecLog.setOrder(order);
            }
            return ruleExecLog.create();
        }
    }

    /**
     * 创建日志对象,和报表规则的主任务
     */
    public ReportRuleTaskRequest createReportRuleTaskRequest(Long modelId, List<ReportRuleExecRequest> reportRuleExecRequest, long timeout) {
        // The request list must be non-empty: the first element supplies the model id of the task
        // request, while modelId is used for the cache lookup inside createTaskLog.
        Long logId = createTaskLog(modelId, reportRuleExecRequest, ReportExportDataController.currentQueueId, timeout);
        return new ReportRuleTaskRequest(reportRuleExecRequest.get(0).getModelId(), logId, reportRuleExecRequest);
    }

    /**
     * 创建任务日志
     */
    public Long createTaskLog(Long modelId, List<ReportRuleExecRequest> reportRuleExecRequests, Long currentQueueId, long timeout) {
        // The model cache is fetched before the lock is taken, so only the order read and the
        // insert wait on the lock.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        DLock lock = DLock.create("eb/taskLogServiceUpdateQueue/" + currentQueueId);
        try (DLock ignored = lock) {
            if (!lock.tryLock(lockTryTime)) {
                throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "RuleCase_51", "epm-eb-formplugin"));
            }

            // Read inside the lock so two concurrent creators cannot get the same order.
            Integer order = getOrder(currentQueueId);
            ReportRuleExecRequest reportRuleExecRequest = reportRuleExecRequests.get(0);

            RuleExecLog ruleExecLog = new RuleExecLog();
            ruleExecLog.setModelId(reportRuleExecRequest.getModelId());
            ruleExecLog.setTemplate(reportRuleExecRequest.getTemplate());

            Long viewId = 0L;

            Map<String, Long> viewMap = reportRuleExecRequest.getViewMap();
            String entityNumber = SysDimensionEnum.Entity.getNumber();
            if (viewMap != null && viewMap.containsKey(entityNumber)) {
                viewId = viewMap.get(entityNumber);
            }
            Long bizModelId = reportRuleExecRequest.getBizModelId();
            // Resolves the entity member across any view of the business model; the label is
            // stored as number, hyphen, name.
            Member member = modelCache.getMemberByAnyView(bizModelId, entityNumber, reportRuleExecRequest.getEntityId());
            ruleExecLog.setExecEntity(member.getNumber() + "-" + member.getName());
            ruleExecLog.setReportProcessId(reportRuleExecRequest.getReportProcessId());
            ruleExecLog.setQueueId(currentQueueId);
            // The request's hash code is stored as the message; clearTaskLogCache later uses it as
            // the cache key to remove.
            ruleExecLog.setMessage(reportRuleExecRequest.hashCode() + "");

            ruleExecLog.setTaskLogTypeEnum(TaskLogTypeEnum.report_exec);

            if (order != null) {
                ruleExecLog.setOrder(order);
            }

            return ruleExecLog.create();
        }

    }

    /**
     * Returns one more than the highest order among queued tasks in the queue, for example orders
     * 1, 2, 4 give 5. Returns null when nothing is queued.
     */
    private Integer getOrder(Long currentQueueId) {
        QFilter qFilter = new QFilter("status", "=", ReportRuleExecStatusEnum.QUEUE.getCode());
        qFilter.and("queueid", "=", currentQueueId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_ruleexeccaselog",
                "order",
                qFilter.toArray(), "order desc");
        Integer order = null;
        if (CollectionUtils.isNotEmpty(query)) {
            order = query.get(0).getInt("order") + 1;
        }
        return order;
    }

    /**
     * 创建报表规则任务明细日志
     */
    public Long createDetailLog(Long taskLogId, RuleRow ruleRow, int execseq, String detailLog) {
        // A new detail row starts as executing, linked to its main log through mainlog and tagged
        // with the current trace id. The saved row's id is returned for later status updates.
        DynamicObject doj = BusinessDataServiceHelper.newDynamicObject("eb_rulecaselogdetaill");
        doj.set("traceid", RequestContext.getOrCreate().getTraceId());
        doj.set("mainlog", taskLogId);
        doj.set("bizrule", ruleRow.getRuleDto().getNumber());
        doj.set("execseq", execseq);
        doj.set("status", DetailRuleExecStatusEnum.EXEC_ING.getCode());
        doj.set("detaillog", detailLog);
        Object[] savez = SaveServiceHelper.save(new DynamicObject[]{doj});
        return ((DynamicObject) savez[0]).getLong("id");
    }

    /**
     * 更新任务明细的执行范围
     */
    public void updateDetailLogStatus(Long detailLogId, Map<String, Set<String>> realExecRange) {
        // Stores the rule's actual execution range as JSON; the row is loaded with no null check.
        DynamicObject doj = BusinessDataServiceHelper.loadSingle(detailLogId, "eb_rulecaselogdetaill");
        doj.set("execrange", JsonUtils.getJsonString(realExecRange));
        SaveServiceHelper.save(new DynamicObject[]{doj});
    }

    /**
     * 更新子任务的状态
     *
     * @param detailLogId 子任务的id
     * @param statusEnum  执行结果
     */
    public void updateDetailLogStatus(Long detailLogId, DetailRuleExecStatusEnum statusEnum, String detailLog) {
        // Replaces both the status code and the detail text in one save.
        DynamicObject doj = BusinessDataServiceHelper.loadSingle(detailLogId, "eb_rulecaselogdetaill");
        doj.set("status", statusEnum.getCode());
        doj.set("detaillog", detailLog);
        SaveServiceHelper.save(new DynamicObject[]{doj});
    }

    /**
     * 计算百分比
     */
    public String getRatio(Integer number1, Integer number2) {
        // The "0" pattern rounds to a whole number, so 1/3 gives "33%" and 2/3 gives "67%". A zero
        // denominator returns "0%" instead of dividing.
        DecimalFormat df = new DecimalFormat("0");
        if (number2 != 0) {
            return df.format((double) number1 / number2 * 100) + "%";
        }
        return 0 + "%";
    }
}
