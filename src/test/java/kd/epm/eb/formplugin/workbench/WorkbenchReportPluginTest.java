package kd.epm.eb.formplugin.workbench;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.TaskPage;

public class WorkbenchReportPluginTest {
    private static final String[][] CONTROLS = { { "reportclasstab", "kd.bos.form.container.Tab" }, { "orgtree", "kd.bos.form.control.TreeView" },
            { "searchap", "kd.bos.form.control.Search" }, { "modellabel", "kd.bos.form.control.Label" }, { "modellabelrpt", "kd.bos.form.control.Label" },
            { "dimtitle1", "kd.bos.form.control.Label" }, { "dimtitle2", "kd.bos.form.control.Label" }, { "dimtitle3", "kd.bos.form.control.Label" },
            { "dimtitle4", "kd.bos.form.control.Label" }, { "dimname1", "kd.bos.form.control.Label" }, { "dimname2", "kd.bos.form.control.Label" },
            { "dimname3", "kd.bos.form.control.Label" }, { "dimname4", "kd.bos.form.control.Label" } };

    /** The workbench's report page (bgm_workbench) on 华西 (9942) of the task page's model, opened on its 利润表 (9962). */
    static String open(String actions) throws Exception {
        StringBuilder controls = new StringBuilder();
        StringBuilder layout = new StringBuilder();
        for (String[] control : CONTROLS) {
            controls.append(controls.length() == 0 ? "" : ",").append("'").append(control[0]).append("':'").append(control[1]).append("'");
            layout.append(layout.length() == 0 ? "" : ",").append("'").append(control[0]).append("'");
        }
        return Jobs.run(TaskPage.with("{'kind':'form','plugin':'kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin','formId':'bgm_workbench','appId':'bgm',"
                + "'params':{'model':9901,'rangeperiod':9951,'rangeversion':9961,'rangedatatype':9971,'rangeorgview':9909,'taskonly':false,"
                + "'currentNodeIdCache':'9942','report_processid':9962},"
                + "'fields':{'bgm_workbench':{'model':'ref:epm_model','rangeperiod':'ref:epm_bperiodmembertree','rangeversion':'ref:epm_versionmembertree',"
                + "'rangedatatype':'ref:epm_datatypemembertree','rangeorgview':'ref:eb_dimensionview','rangebizmodel':'ref:eb_businessmodel','taskonly':'bool','showleft':'bool'}},"
                + "'data':{'eb_dimensionview':[{'id':9909,'model':9901,'number':'OV','name':'组织视图'}]},'controls':{" + controls + "},'layout':{'bgm_workbench':[" + layout + "]},"
                + "'actions':[" + actions + "]}"));
    }

    @Test
    public void opensTheReportOfEachOrganisationChosen() throws Exception {
        String out = open("{'treeNodeClick':['orgtree','9941']},{'treeNodeClick':['orgtree','9940']}");
        assertTrue(out, out.contains("state: orgtree.nodes = [集团(9940)[华东(9941), 华西(9942)]]"));
        // 华西's 利润表 (saved) opens with its two accounts; then 华东's (not prepared) when 华东 is chosen
        String layout = "client action: report.updateCellValue[[{r=0, c=1, v=V1}, {r=1, c=0, v=A1}, {r=2, c=0, v=A2}]]";
        assertTrue(out, out.indexOf(layout) >= 0 && out.indexOf(layout) != out.lastIndexOf(layout));
        assertTrue(out, out.contains("state: status2.visible = true") && out.contains("state: status1.visible = true"));
        // 集团 has no report: the page says there is no data
        assertTrue(out, out.contains("state: nodatapanel.visible = true"));
    }
}
