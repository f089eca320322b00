package kd.epm.eb.formplugin.asynctask.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.TaskPage;

public class ReportSaveTaskTest {
    /** The user types 120 and 80.5 into the two value cells of 华西's 利润表, then the task saves it; with a dimension more, the model has one its template leaves out. */
    private static String save(boolean dimensionMore) throws Exception {
        JSONObject input = JSON.parseObject(TaskPage.with("{'kind':'task','plugin':'kd.epm.eb.formplugin.asynctask.report.ReportSaveTask'," + TaskPage.page(true).replace("}]},'params'",
                "},{'spreadEvent':['report','updateCellValue',[{'r':1,'c':1,'v':120},{'r':2,'c':1,'v':80.5}]]}]},'params'") + "}}"));
        if (dimensionMore) {
            input.getJSONObject("data").getJSONArray("epm_dimension").add(JSON.parseObject("{'id':99006,'model':9901,'number':'Currency','name':'币种'}"));
        }
        return Jobs.behindGate(input.toJSONString(), "eb_executetask");
    }

    @Test
    public void savesTheFiguresTypedIntoTheReportOpenOnTheTaskPage() throws Exception {
        // A template that leaves out a dimension of the model is not saved.
        String out = save(true);
        assertTrue(out, out.contains("error: 当前报表的维度数量和实际数量不符，请重新修改模板。") && !out.contains("保存成功"));
        out = save(false);
        assertTrue(out, out.contains("task done: kd.epm.eb.formplugin.asynctask.report.ReportSaveTask\ndata: {updateView=true, pageId=taskpage}"));
        // The report is saved, then shown again with the cube's figures.
        assertTrue(out, out.contains("state: reporttab.current = 9932_9991_4"));
        assertTrue(out, out.matches("(?s).*success: 保存成功。.*report.updateCellValue\\[\\[\\{r=1, c=1, v=120\\}, \\{r=2, c=1, v=80.5\\}\\]\\].*"));
        StringBuilder facts = new StringBuilder();
        try (Connection db = DriverManager.getConnection(Launcher.DB_URL); ResultSet rows = db.createStatement()
                .executeQuery("select fmemberkey, fvalue from t_eb_olapfact where fmodelid = 9901 order by fmemberkey")) {
            while (rows.next()) {
                facts.append(rows.getString(1)).append('=').append(rows.getBigDecimal(2).stripTrailingZeros().toPlainString()).append(' ');
            }
        }
        assertEquals("Account=A1|BudgetPeriod=FY2026|DataType=Budget|Entity=E2|Version=V1=120 Account=A2|BudgetPeriod=FY2026|DataType=Budget|Entity=E2|Version=V1=80.5 ", facts.toString());
    }
}
