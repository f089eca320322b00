/*
 * Builds one row of the eb_ruleexeccaselog entity from fields that start with placeholder
 * defaults: a single space for text, 0 for ids, 0% progress, queued status and order 1. Callers
 * set the fields they know through the setters and then call create. It saves the row, keeps the
 * generated id on this object and returns it. Each create call also hands a cleanup task to a
 * shared thread pool, and that task deletes main and detail log rows older than 60 days, so the
 * save does not wait for the purge.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.formplugin.ruleexec.enums.TaskLogTypeEnum;

/**
 * @Description: 执行规则日志
 */
public class RuleExecLog {

    /**
     * Stays 0 until create stores the saved row's id or setId is called.
     */
    private Long id = 0L;
    //业务案例名称
    private String caseName = " ";
    //模板名称
    private String template = " ";
    //执行实体
    private String execEntity = " ";
    //模型ID
    private Long modelId = 0L;
    //报表处理方案
    private Long reportProcessId = 0L;
    //队列编号
    private Long queueId = 0L;
    //详细描述
    private String message = " ";
    //当前任务类型
    private TaskLogTypeEnum taskLogTypeEnum = TaskLogTypeEnum.report_exec;
    //当前任务执行百分比
    private String progress = "0%";
    //当前状态
    private ReportRuleExecStatusEnum reportRuleExecStatusEnum = ReportRuleExecStatusEnum.QUEUE;
    //执行顺序
    private Integer order = 1;


    /**
     * 按照默认值新增一条运行日志，并异步清理过期日志
     * @return 日志ID
     */
    public Long create(){
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_ruleexeccaselog");
        // Trace id and executor come from the current request context, not from fields, so no
        // setter can change them.
        dy.set("traceid", RequestContext.getOrCreate().getTraceId());
        dy.set("case", caseName);
        dy.set("template",template);
        dy.set("execEntity",execEntity);
        dy.set("model",modelId);
        dy.set("reportProcess",reportProcessId);
        dy.set("queueid", queueId);
        dy.set("message",message);
        // Both enums are written by their code, not by their name.
        dy.set("type",taskLogTypeEnum.getCode());
        dy.set("status",reportRuleExecStatusEnum.getCode());
        dy.set("progress",progress);
        dy.set("order",order);
        dy.set("executor", RequestContext.getOrCreate().getCurrUserId());
        // Saving a one-element array gives one result; its id is read back and kept in this.id so
        // that getId matches the stored row.
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{dy});
        long id = ((DynamicObject) save[0]).getLong("id");
        this.id = id;
        // Cleanup runs on a pool thread after the save. An exception there does not reach this
        // caller or change the returned id, and every create call schedules another purge.
        EpmThreadPools.CommPools.execute(()->delLog());
        return id;
    }

    //删除60天前的日志及明细
    private void delLog(){
        // The cutoff is 60 days before now in the server's default time zone; for example, a call
        // at noon on day 100 deletes rows created before noon on day 40.
        LocalDateTime preDays = LocalDateTime.now().minusDays(60);
        Date delDate = Date.from(preDays.atZone(ZoneId.systemDefault()).toInstant());
        String sqlMain = "delete from t_eb_ruleexeccaselog where fcreatedate < ?";
        String sqldetail = "delete from t_eb_rulecaselogdetail where fcreatedate < ?";
        // Both tables are purged with the same cutoff through the epm route, the main table first
        // and then the details.
        DB.execute(DBRoute.of("epm"),sqlMain,new Object[]{delDate});
        DB.execute(DBRoute.of("epm"),sqldetail,new Object[]{delDate});
    }

    public Long getId() {
        return id;
    }

    /**
     * Overrides the id; a later create call replaces it with the new row's id.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getCaseName() {
        return caseName;
    }

    public void setCaseName(String caseName) {
        this.caseName = caseName;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getExecEntity() {
        return execEntity;
    }

    public void setExecEntity(String execEntity) {
        this.execEntity = execEntity;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getQueueId() {
        return queueId;
    }

    public void setQueueId(Long queueId) {
        this.queueId = queueId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public TaskLogTypeEnum getTaskLogTypeEnum() {
        return taskLogTypeEnum;
    }

    public void setTaskLogTypeEnum(TaskLogTypeEnum taskLogTypeEnum) {
        this.taskLogTypeEnum = taskLogTypeEnum;
    }

    public String getProgress() {
        return progress;
    }

    /**
     * Kept as a free-form string such as 50%, and nothing here checks its format.
     */
    public void setProgress(String progress) {
        this.progress = progress;
    }

    public ReportRuleExecStatusEnum getReportRuleExecStatusEnum() {
        return reportRuleExecStatusEnum;
    }

    public void setReportRuleExecStatusEnum(ReportRuleExecStatusEnum reportRuleExecStatusEnum) {
        this.reportRuleExecStatusEnum = reportRuleExecStatusEnum;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }
}
