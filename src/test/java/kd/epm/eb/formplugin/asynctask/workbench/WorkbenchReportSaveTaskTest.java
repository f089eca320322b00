/*
 * Saves the report open on the workbench through Jobs.run and checks the output text. The helper
 * can first add an approval bill with a given status to the page data and link it to the second
 * eb_reportprocess row. This lets the test compare a plain save with one made while the report
 * sits in a bill of status C.
 */
package kd.epm.eb.formplugin.asynctask.workbench;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.workbench.WorkbenchPage;

public class WorkbenchReportSaveTaskTest {
    /** Saves 华西's 利润表 open on the workbench; with billStatus, the report is in an approval bill of that status. */
    private static String save(String billStatus) throws Exception {
        JSONObject input = JSON.parseObject(WorkbenchPage.with("{'kind':'task','plugin':'kd.epm.eb.formplugin.asynctask.workbench.WorkbenchReportSaveTask',"
                + WorkbenchPage.page() + ",'param':'" + WorkbenchPage.param(9962L, 9963L) + "'}}"));
        if (billStatus != null) {
            JSONObject data = input.getJSONObject("data");
            data.put("eb_approvebill", JSON.parseArray("[{'id':99901,'billno':'AB1','billstatus':'" + billStatus + "'}]"));
            // Index 1 is the second eb_reportprocess record, and only that record gets approvebill
            // 99901, which links it to the bill added above.
            data.getJSONArray("eb_reportprocess").getJSONObject(1).put("approvebill", 99901);
        }
        return Jobs.run(input.toJSONString());
    }

    @Test
    public void savesTheReportOpenOnTheWorkbench() throws Exception {
        String out = save(null);
        assertTrue(out, out.contains("task done: kd.epm.eb.formplugin.asynctask.workbench.WorkbenchReportSaveTask\ndata: {updateView=true, pageId=wbpage}"));
        assertTrue(out, out.contains("success: 保存成功。"));
        // The regex requires id=9962 and status=2 on the same saved line, because [^\n]* cannot
        // cross a line break.
        assertTrue(out, out.contains("saved: eb_reportprocess {") && out.matches("(?s).*saved: eb_reportprocess \\{[^\\n]*id=9962[^\\n]*status=2.*"));
        // An approved report is not saved again.
        out = save("C");
        // With the bill in status C, the task prints the already-submitted tip and does not save.
        assertTrue(out, out.contains("tip: 页面对应报表已经提交，不允许当前操作。"));
        assertFalse(out, out.contains("保存成功"));
    }
}
