package kd.epm.eb.formplugin.excel.submit;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.TaskPage;

public class ExcelBgTaskExecutePluginTest {
    /** The add-in's batch submit (doOperate) on the task page of the reports chosen, called as the host calls the add-in's service. */
    private static String submit(String reports) throws Exception {
        return Jobs.run(TaskPage.with("{'kind':'service','plugin':'kd.epm.eb.formplugin.excel.ExcelApiMsService','method':'invoke','args':[{'method':'doOperate',"
                + "'param':{'paramSubMit':'{\\u0022btnName\\u0022:\\u0022batch_commit\\u0022,\\u0022excelReportLists\\u0022:[" + reports + "]}'}}]}"));
    }

    private static String report(long processId, long orgId, long templateId) {
        return "{\\u0022baseInfo\\u0022:{\\u0022modelId\\u0022:9901,\\u0022parentId\\u0022:9911,\\u0022taskId\\u0022:9921,\\u0022orgId\\u0022:" + orgId
                + ",\\u0022templateId\\u0022:" + templateId + ",\\u0022processId\\u0022:" + processId + "}}";
    }

    @Test
    public void theAddInsBatchSubmitOnTheTaskPageAsksForTheBillOfTheSavedReports() throws Exception {
        // 华西's two saved reports: the approval bill's range page opens with what it is to submit
        String out = submit(report(9962, 9942, 9991) + "," + report(9963, 9942, 9992));
        assertTrue(out, out.contains("result: {\"showForm\":{\"formId\":\"bgm_dimrangeselect\",\"params\":{\"rptinfo\":"));
        // 华东's report holds no figures yet: refused
        out = submit(report(9961, 9941, 9991));
        assertTrue(out, out.contains("result: {\"message\":{\"title\":\"\",\"value\":\"报表华东-利润表的指标没有数据，不能提交。\"}}"));
    }
}
