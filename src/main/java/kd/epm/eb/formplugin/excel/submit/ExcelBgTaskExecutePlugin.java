/*
 * Adapts the budget task execution plugin to run from Excel, using an ExcelSpreadContainer plus
 * submit and open parameters fixed at construction. It picks a dynamic or fixed Excel report
 * processor from the cached report type. It derives the task ids to commit from the submitted
 * report list and routes the org-commit button to an Excel org-commit command. The page-cache keys
 * "sourceFrom" and "isexcelkip" tie the steps together: "sourceFrom" is set to "excel" before a
 * click is handled, and an "isexcelkip" of "1" left after handling is copied into the container's
 * operate map for the client.
 */
package kd.epm.eb.formplugin.excel.submit;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.report.ExcelDynamicReportProcess;
import kd.epm.eb.formplugin.excel.report.ExcelFixReportProcess;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;

public class ExcelBgTaskExecutePlugin extends BgTaskExecutePlugin {
    /**
     * Handed to the report processors and the org-commit audit-name lookup, and receives the
     * operate-map entries sent back to the Excel client.
     */
    private  ExcelSpreadContainer spreadContainer;
    private ExcelReportSubMitParams reportSubmitParams;
    private ExcelOpenReportParams openReportParams;
    private static final Log log = LogFactory.getLog(ExcelBgTaskExecutePlugin.class);

    public ExcelReportSubMitParams getReportSubmitParams() {
        return reportSubmitParams;
    }

    public void setReportSubmitParams(ExcelReportSubMitParams reportSubmitParams) {
        this.reportSubmitParams = reportSubmitParams;
    }

    public ExcelBgTaskExecutePlugin(ExcelSpreadContainer spreadContainer, ExcelReportSubMitParams reportSubmitParams, ExcelOpenReportParams openReportParams){
        this.spreadContainer = spreadContainer;
        this.reportSubmitParams = reportSubmitParams;
        this.openReportParams = openReportParams;
    }

    @Override
    public ITemplateModel getTemplateModel() {
        ITemplateModel templateModel = super.getTemplateModel();
        // The model id is taken from the open parameters rather than from the page, and is set to
        // null when there are no open parameters.
        templateModel.setModelId(openReportParams == null ? null : Long.valueOf(openReportParams.getBaseInfo().getModelId()));
        return templateModel;
    }

    @Override
    public AbstractReportPlugin getReportProcessPlugin() {
        // The processor is built once and reused on later calls. A missing "current_rpt_type"
        // returns null and leaves nothing cached, so the next call tries again.
        if (this.abstractReportPlugin == null){
            String rpt_type= null ;
            if ((rpt_type = getPageCache().get("current_rpt_type")) == null ){
                return null;
            }else {
                if(BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type)){
                    abstractReportPlugin = new ExcelDynamicReportProcess(openReportParams, spreadContainer);
                }else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type)){
                    abstractReportPlugin = new ExcelFixReportProcess(openReportParams, spreadContainer);
                }
            }
        }
        // The processor's page cache is tagged "sourceFrom" = "excel" on every call, including
        // calls that reuse an already built processor.
        abstractReportPlugin.getPageCache().put("sourceFrom", "excel");
        return this.abstractReportPlugin;
    }

    /**
     * This override and the next two have empty bodies, so the parent's tree-node click,
     * examine-list panel and after-cancel steps do nothing when run from Excel.
     */
    @Override
    public void fireCurrTreeNodeClick() {
        return;
    }

    @Override
    protected void showExamineReportListPanel(boolean isShowExamineReportListPanel){
        return;
    }

    @Override
    protected void afterCancelCommit() {
        return;
    }

    /**
     * Every closed callback, whatever its action, only shows the submit-success notification.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        getView().showSuccessNotification(ResManager.loadKDString("提交成功",
                "BgApplySplitBillPlugin_6", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Collects the parent task-list id of each submitted report and each non-null subtask number.
     * It then loads the ids of eb_task rows not closed as UNABLE that fall in those task lists and
     * carry those numbers; a filter is skipped when its set is empty. For example, reports with
     * parent ids 10 and 10 and subtask numbers "A" and null give task lists {10} and numbers
     * {"A"}. Without submit params an empty set is returned.
     */
    @Override
    protected Set<Long> getTaskIds() {
        Set<Long> returns = new HashSet<>(16);
        Set<Long> taskListIds = new HashSet<>(16);
        Set<String> subTaskNumbers = new HashSet<>(16);
        if(reportSubmitParams != null){
            List<ExcelReportList> reportLists = reportSubmitParams.getExcelReportLists();
            if(reportLists != null) {
                reportLists.forEach(e -> taskListIds.add(e.getBaseInfo().getParentId()));
                reportLists.forEach(e -> {
                    if (e.getBaseInfo().getSubTaskNumber() != null) {
                        subTaskNumbers.add(e.getBaseInfo().getSubTaskNumber());
                    }
                });
            }
            ExcelBgTaskExecutePlugin.log.info("submitReport_ExcelsubTask_number:" + JSON.toJSONString(subTaskNumbers));
            QFBuilder qfBuilder = new QFBuilder("isclosed", "!=", SubTaskStatusEnum.UNABLE.getValue());
            if(taskListIds != null && taskListIds.size() > 0){
                qfBuilder.add(new QFilter("tasklist.id", "in", taskListIds));
            }
            if (subTaskNumbers != null && subTaskNumbers.size() > 0) {
                qfBuilder.add(new QFilter("number", "in", subTaskNumbers));
            }

            if(qfBuilder.size() > 0){
                Map<Object, DynamicObject> tasks = BusinessDataServiceHelper.loadFromCache("eb_task", "id", qfBuilder.toArray());
                tasks.values().forEach(obj->{returns.add(obj.getLong("id"));});
            }
        }
        log.info("submitReport_ExcelsubTask:" + JSON.toJSONString(returns));
        return returns;
    }

    @Override
    protected ExcelCommitCommandBGMTask getCommitPlugin(String key) {
        return new ExcelCommitCommandBGMTask(reportSubmitParams);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Clears any "isexcelkip" flag left from an earlier click, so only a flag set while
        // handling this click reaches the client. The parent handles the click before the switch
        // below runs.
        getPageCache().remove("isexcelkip");
        getPageCache().put("sourceFrom", "excel");
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "orgcommit":       //组织提交（启动组织审批流程）
                // orgCommitCheck returns true, so the org commit always proceeds. The
                // audit-process name is resolved into the container before the command runs.
                if (orgCommitCheck()) {
                    //获取组织提交审批单流程名称
                    ExcelReportSubMitCommon.getOrgCommitAuditName(getModelId(), spreadContainer);
                    new ExcelCommitCommandBGMTaskOrg(reportSubmitParams).execute(this);
                }
                break;
            case "examine_remark":
                new BgExamineCheckCommand(itemKey).execute(this);
                break;
            default:
                break;
        }
        //把页面缓存中的isexcelkip标记传给前端
        if("1".equals(getPageCache().get("isexcelkip"))){
            spreadContainer.getOperateMaps().put("isexcelkip", getPageCache().get("isexcelkip"));
        }
    }

    private boolean orgCommitCheck(){
        //组织提交业务检查预留
        return true;
    }


}
