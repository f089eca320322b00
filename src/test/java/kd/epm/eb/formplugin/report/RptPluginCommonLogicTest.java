package kd.epm.eb.formplugin.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.TaskPage;

public class RptPluginCommonLogicTest {
    @Test
    public void theReportOpenOnTheTaskPageGetsItsMenusDescriptionAndAttachmentDelete() throws Exception {
        // begun behind the licence gate: 华西's 利润表 (saved) opened on the task page, its description opened, its attachments deleted
        // the template has a description (its button shows; the client sends no click on a hidden one)
        String run = TaskPage.with("{'kind':'form','plugin':'" + TaskPage.PLUGIN + "','formId':'eb_executetask',"
                + "'actions':[{'treeNodeClick':['tasktree','9911_9942_2']},{'hyperLinkClick':['entryentity','ls_reportname',0]},"
                + "{'itemClick':['toolbaraprpt','btn_weavedesc']},{'itemClick':['toolbaraprpt','delattachement']},"
                + "{'confirm':{'callBackId':'callback_delete_attachement','result':'Yes'}}],'data':{'eb_weavedescentity':[{'id':1,'template':9991}],'eb_reportattachment':[" + attachment(1, 9962)
                + "," + attachment(2, 9963) + "]}}");
        String out = Jobs.behindGate(run, "eb_executetask");
        assertTrue(out, out.contains("report.addContextMenuItems[drillthrough, 查询分析,") && out.contains("report.addContextMenuItems[periodDistribution, 期间分布,"));
        assertTrue(out, out.contains("opened: bgm_report_desc [InContainer in weavedescription, callback weaveDes to " + TaskPage.PLUGIN + "] {templateId=9991}"));
        assertTrue(out, out.contains("confirm [callback_delete_attachement]: 删除后附件将无法恢复，请确认。") && out.contains("message: 删除成功。"));
        assertTrue(out, out.contains("deleted: eb_reportattachment 1\n") && !out.contains("deleted: eb_reportattachment 2"));
        // a completed report is not distributed over periods any more
        out = Jobs.behindGate(run.replace("\"status\":\"2\"", "\"status\":\"4\"").replace(",9971,2)", ",9971,4)"), "eb_executetask");
        assertTrue(out, out.contains("report.addContextMenuItems[drillthrough, 查询分析,"));
        assertFalse(out, out.contains("periodDistribution, 期间分布"));
    }

    /** The page's attachment of a report (华西, FY2026, Budget on the template's page). */
    private static String attachment(int id, int report) {
        return "{'id':" + id + ",'modelid':9901,'reportprocess':" + report + ",'type':'1','memberskey':'BudgetPeriod:FY2026|DataType:Budget|Entity:E2','remark':'说明'}";
    }
}
