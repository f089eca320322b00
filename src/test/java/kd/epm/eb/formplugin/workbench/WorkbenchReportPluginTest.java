package kd.epm.eb.formplugin.workbench;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class WorkbenchReportPluginTest {
    @Test
    public void opensTheReportOfEachOrganisationChosen() throws Exception {
        String out = Jobs.run(WorkbenchPage.with("{'kind':'form','plugin':'" + WorkbenchPage.PLUGIN + "','formId':'bgm_workbench','appId':'bgm',"
                + "'params':{" + WorkbenchPage.PARAMS + "},'actions':[{'treeNodeClick':['orgtree','9941']},{'treeNodeClick':['orgtree','9940']}]}"));
        assertTrue(out, out.contains("state: orgtree.nodes = [集团(9940)[华东(9941), 华西(9942)]]"));
        // 华西's 利润表 (saved) opens with its two accounts; then 华东's (not prepared) when 华东 is chosen
        String layout = "client action: report.updateCellValue[[{r=0, c=1, v=V1}, {r=1, c=0, v=A1}, {r=2, c=0, v=A2}]]";
        assertTrue(out, out.indexOf(layout) >= 0 && out.indexOf(layout) != out.lastIndexOf(layout));
        assertTrue(out, out.contains("state: status2.visible = true") && out.contains("state: status1.visible = true"));
        // 集团 has no report: the page says there is no data
        assertTrue(out, out.contains("state: nodatapanel.visible = true"));
    }
}
