/*
 * Tests the workbench report plugin on the page that WorkbenchPage.with builds around each run
 * spec. Several tests then rewrite that spec with String.replace to add a field, a dimension or
 * SQL rows; replace leaves the text unchanged when its target is absent, so a changed
 * WorkbenchPage format would silently drop these additions. Assertions read the returned text for
 * client actions, state changes, messages and deleted records.
 */
package kd.epm.eb.formplugin.workbench;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.report.reportview.FixReportProcessTest;
import kd.epm.eb.formplugin.task.TaskPage;

public class WorkbenchReportPluginTest {
    @Test
    public void opensTheReportOfEachOrganisationChosen() throws Exception {
        // Clicks 9941 and then 9940 in the organisation tree; the first report opens before any
        // click.
        String out = Jobs.run(WorkbenchPage.with("{'kind':'form','plugin':'" + WorkbenchPage.PLUGIN + "','formId':'bgm_workbench','appId':'bgm',"
                + "'params':{" + WorkbenchPage.PARAMS + "},'actions':[{'treeNodeClick':['orgtree','9941']},{'treeNodeClick':['orgtree','9940']}]}"));
        // The tree has one root, 9940, with the two children 9941 and 9942.
        assertTrue(out, out.contains("state: orgtree.nodes = [集团(9940)[华东(9941), 华西(9942)]]"));
        // 华西's 利润表 (saved) opens with its two accounts; then 华东's (not prepared) when 华东 is chosen
        String layout = "client action: report.updateCellValue[[{r=0, c=1, v=V1}, {r=1, c=0, v=A1}, {r=2, c=0, v=A2}]]";
        // indexOf differing from lastIndexOf proves the layout was sent at least twice, once per
        // report opened.
        assertTrue(out, out.indexOf(layout) >= 0 && out.indexOf(layout) != out.lastIndexOf(layout));
        // Both status labels are expected, one for each report's state.
        assertTrue(out, out.contains("state: status2.visible = true") && out.contains("state: status1.visible = true"));
        // 集团 has no report: the page says there is no data
        assertTrue(out, out.contains("state: nodatapanel.visible = true"));
    }

    @Test
    public void theAttachmentOfTheReportOpenIsDeleted() throws Exception {
        // 华西's 利润表 open: its page attachment (9962) is deleted, that of its 费用表 (9963) stays
        String attachment = "{'id':%d,'modelid':9901,'reportprocess':%d,'type':'1','memberskey':'BudgetPeriod:FY2026|DataType:Budget|Entity:E2','remark':'说明'}";
        // The attachment template is formatted twice: id 1 for process 9962 and id 2 for process
        // 9963; the confirm answers Yes to the callback that the delete button raises.
        String out = Jobs.run(WorkbenchPage.with("{'kind':'form','plugin':'" + WorkbenchPage.PLUGIN + "','formId':'bgm_workbench','appId':'bgm',"
                + "'params':{" + WorkbenchPage.PARAMS + "},'data':{'eb_reportattachment':[" + String.format(attachment, 1, 9962) + "," + String.format(attachment, 2, 9963)
                + "]},'actions':[{'itemClick':['toolbaraprpt','btn_delattachement']},{'confirm':{'callBackId':'callback_delete_attachement','result':'Yes'}}]}"));
        // The trailing newline keeps "deleted: eb_reportattachment 1" from matching a longer id
        // such as 10.
        assertTrue(out, out.contains("message: 删除成功。") && out.contains("deleted: eb_reportattachment 1\n") && !out.contains("deleted: eb_reportattachment 2"));
    }

    @Test
    public void declinedUnApprovalLeavesTheReportAsItIs() throws Exception {
        // the user answers No to the un-approve prompt of 华西's 利润表: nothing is un-audited, no success is shown
        String out = Jobs.run(WorkbenchPage.with("{'kind':'form','plugin':'" + WorkbenchPage.PLUGIN + "','formId':'bgm_workbench','appId':'bgm',"
                + "'params':{" + WorkbenchPage.PARAMS + "},'actions':[{'itemClick':['toolbaraprpt','btn_unapprove']},{'confirm':{'callBackId':'btn_unaudit','result':'No'}}]}"));
        // The prompt text must appear while no un-audit success message does.
        assertTrue(out, out.contains("反审核报表会将审核调整记录清除") && !out.contains("反审核成功"));
    }

    /**
     * Template type '4' with varbaseforeb '1' makes the report take its variables from the pack's
     * scheme assignments: each t_eb_schemevariable row ties an assignment id to a dimension, a
     * variable and a member number. The inserts use $$ dollar-quoted literals in the column order
     * of their own create statement, and the fact keys use Account=…|Entity=…|Metric=…|Version=…
     * so that only V1 and Money rows match.
     */
    @Test
    public void aFixedReportOnATaskProcessShowsItsVariablesAsTheSchemeAssignmentsOfThePacksYearGiveThem() throws Exception {
        // 华西's 利润表 (task process 9932 of the pack 9911, data set DS) is fixed: the title "Plan " and its version @V above the column,
        // its page Metric @M; the two assignments of the pack's year, version and data type give @V V1 (预算版) and @M Money
        String out = Jobs.run(WorkbenchPage.with("{'kind':'form','plugin':'" + WorkbenchPage.PLUGIN + "','formId':'bgm_workbench','appId':'bgm',"
                + "'params':{" + WorkbenchPage.PARAMS + "},'data':{'eb_templateentity':[{'id':9991,'number':'TP1','name':'利润表','model':9901,'templatetype':'4',"
                + "'varbaseforeb':'1','dataset':99051,'data':'" + FixReportProcessTest.titled(9901L, "@M", "@V", "A1", "A2") + "'}],"
                + "'eb_dataset':[{'id':99051,'model':9901,'number':'DS','businessmodel':99052}],"
                + "'epm_metricmembertree':[{'id':9986,'model':9901,'dimension':99006,'number':'Money','name':'金额','isleaf':true}],"
                + "'eb_periodvariable':[{'id':99071,'model':9901,'dimension':{'id':99003,'number':'Version'},'number':'@V'},"
                + "{'id':99072,'model':9901,'dimension':{'id':99006,'number':'Metric'},'number':'@M'}],'eb_schemeassign':["
                + "{'id':99081,'model':9901,'year':9951,'version':9961,'datatype':9971},{'id':99082,'model':9901,'year':9951,'version':9961,'datatype':9971}]},'actions':[{'f7':'ebf7_metric'}]}")
                .replace("\"showleft\":\"bool\"", "\"showleft\":\"bool\",\"ebf7_metric\":\"ref:epm_metricmembertree\"")
                .replace("\"epm_dimension\":[", "\"epm_dimension\":[{\"id\":99006,\"model\":9901,\"number\":\"Metric\",\"membermodel\":\"epm_metricmembertree\"},")
                .replace("\"sql\":[", "\"sql\":[\"create table t_eb_schemevariable (fid bigint, fdimension bigint, fvariablenumber bigint, fvariablejsontext varchar(99))\","
                        + "\"insert into t_eb_schemevariable values (99081, 99003, 99071, $${\\\"number\\\":\\\"V1\\\"}$$)\","
                        + "\"insert into t_eb_schemevariable values (99082, 99006, 99072, $${\\\"number\\\":\\\"Money\\\"}$$)\","
                        + "\"create table t_eb_olapfact (fmodelid bigint, fdatasetid bigint, fmemberkey varchar(99), fvalue decimal(38,10), ftext varchar(99))\","
                        + "\"insert into t_eb_olapfact values (9901, 99051, $$Account=A1|Entity=E2|Metric=Money|Version=V1$$, 7, null),"
                        + " (9901, 99051, $$Account=A2|Entity=E2|Metric=Money|Version=V1$$, 8, null)\","));
        // The title cell joins the template's "Plan " with the version name resolved for @V.
        assertTrue(out, out.contains("client action: report.updateCellValue2[[ECell[0,1]=Plan 预算版]]"));
        // the figures are those of V1 and Money
        assertTrue(out, out.contains("client action: report.updateCellValue[[{r=1, c=1, v=7}, {r=2, c=1, v=8}]]"));
        // the page Metric's F7 (ebf7_metric) opens the single-select member picker on Metric with @M's member Money (9986) chosen
        assertTrue(out, out.contains("opened: eb_memberf7_view [Modal] {Member_F7_Param={\"busModelId\":99052,\"dimensionId\":99006,\"dimensionNumber\":\"Metric\"")
                && out.contains("\"multiSelect\":false") && out.contains("\"selectRange\":{9986:10}"));
    }

    @Test
    public void aViewpointVariableOfAFixedReportShowsTheFiguresOfItsAssignedMember() throws Exception {
        // the report with its Metric @M a viewpoint member (not a page member): the pack's assignment gives @M Money, whose figures show
        String viewpoint = "\\\"viewpointmembentry\\\":[{\\\"@type\\\":\\\"kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry\\\",\\\"dimension\\\":"
                + "{\\\"@type\\\":\\\"kd.epm.eb.spread.template.dimension.DefaultDimension\\\",\\\"number\\\":\\\"Metric\\\"},\\\"member\\\":"
                + "{\\\"@type\\\":\\\"kd.epm.eb.spread.template.dimension.DefaultDimMember\\\",\\\"number\\\":\\\"@M\\\"}}]";
        // The viewpoint text escapes its quotes the way titled writes them inside the
        // single-quoted data value; otherwise the replace finds nothing.
        String out = Jobs.run(WorkbenchPage.with("{'kind':'form','plugin':'" + WorkbenchPage.PLUGIN + "','formId':'bgm_workbench','appId':'bgm',"
                + "'params':{" + WorkbenchPage.PARAMS + "},'data':{'eb_templateentity':[{'id':9991,'number':'TP1','name':'利润表','model':9901,'templatetype':'4',"
                + "'varbaseforeb':'1','dataset':99051,'data':'" + FixReportProcessTest.titled(9901L, null, "V1", "A1", "A2").replace("\\\"viewpointmembentry\\\":[]", viewpoint) + "'}],"
                + "'eb_dataset':[{'id':99051,'model':9901,'number':'DS','businessmodel':99052}],"
                + "'eb_periodvariable':[{'id':99072,'model':9901,'dimension':{'id':99006,'number':'Metric'},'number':'@M'}],"
                + "'eb_schemeassign':[{'id':99082,'model':9901,'year':9951,'version':9961,'datatype':9971}]}}")
                .replace("\"sql\":[", "\"sql\":[\"create table t_eb_schemevariable (fid bigint, fdimension bigint, fvariablenumber bigint, fvariablejsontext varchar(99))\","
                        + "\"insert into t_eb_schemevariable values (99082, 99006, 99072, $${\\\"number\\\":\\\"Money\\\"}$$)\","
                        + "\"create table t_eb_olapfact (fmodelid bigint, fdatasetid bigint, fmemberkey varchar(99), fvalue decimal(38,10), ftext varchar(99))\","
                        + "\"insert into t_eb_olapfact values (9901, 99051, $$Account=A1|Entity=E2|Metric=Money|Version=V1$$, 7, null),"
                        + " (9901, 99051, $$Account=A2|Entity=E2|Metric=Money|Version=V1$$, 8, null)\","));
        // Only @M varies here, so the cells 7 and 8 show that Money was resolved from assignment
        // 99082.
        assertTrue(out, out.contains("client action: report.updateCellValue[[{r=1, c=1, v=7}, {r=2, c=1, v=8}]]"));
    }

    @Test
    public void aPageMemberIsTheReportsOwnAmongThoseTheTemplateOffers() throws Exception {
        // the template offers the data types Actual and Budget on its page: 华西's 利润表 is of Budget, whose figures show
        String budget = "{\"@type\":\"kd.epm.eb.spread.template.dimension.DefaultDimMember\",\"id\":9971,\"name\":\"Budget\"";
        // budget is the Budget member's JSON up to its name without the closing brace, so the
        // replacement writes a complete Actual object (id 9972, name and number Actual) followed
        // by the original Budget prefix.
        String template = TaskPage.template(9901L).replace(budget, budget.replace("9971", "9972").replace("Budget", "Actual") + ",\"number\":\"Actual\"}," + budget);
        // The template's quotes are escaped as \\\" so the JSON survives inside the single-quoted
        // data value merged into TaskPage.EXAMINES.
        String out = Jobs.run(WorkbenchPage.with("{'kind':'form','plugin':'" + WorkbenchPage.PLUGIN + "','formId':'bgm_workbench','appId':'bgm','params':{" + WorkbenchPage.PARAMS + "},"
                + TaskPage.EXAMINES.replace("'data':{", "'data':{'eb_templateentity':[{'id':9991,'number':'TP1','name':'利润表','model':9901,'templatetype':'1','data':'"
                + template.replace("\"", "\\\"") + "'}],'epm_datatypemembertree':[{'id':9971,'model':9901,'dimension':99004,'number':'Budget','name':'预算数','isleaf':true},"
                + "{'id':9972,'model':9901,'dimension':99004,'number':'Actual','name':'实际数','isleaf':true}],") + "}"));
        // The expected figures belong to the report's own data type, even though Actual is offered
        // first on the page.
        assertTrue(out, out.contains("client action: report.updateCellValue[[{r=1, c=1, v=100}, {r=2, c=1, v=80}]]"));
    }

    /**
     * Runs the save task rather than the form: the page cache maps filter_1 to Account through a
     * byte-serialized HashMap, and the closed action returns A1 with scope 90 and A2 with scope
     * 10.
     */
    @Test
    public void aFilterMemberChosenWithAllItsDetailShowsItsNameWithThatRange() throws Exception {
        // the filter F7 of Account (filter_1) closes with A1 as all its detail (range 90) and A2 only (10)
        String out = Jobs.run(WorkbenchPage.with("{'kind':'task','plugin':'kd.epm.eb.formplugin.asynctask.workbench.WorkbenchReportSaveTask',"
                + WorkbenchPage.page().replace("'params':{" + WorkbenchPage.PARAMS + "}}", "'params':{" + WorkbenchPage.PARAMS + "},'cache':{'filterToDimCache':'"
                + ObjectSerialUtil.toByteSerialized(new HashMap<>(Collections.singletonMap("filter_1", "Account"))) + "'},"
                + "'actions':[{'closed':{'actionId':'filter_1','rows':[{'id':9981,'number':'A1','name':'收入','scope':90,'type':'1','viewId':'0'},"
                + "{'id':9982,'number':'A2','name':'成本','scope':10,'type':'1','viewId':'0'}]}}]}")
                + ",'param':'" + WorkbenchPage.param(9962L) + "'}}"));
        // A1's name carries the label for scope 90, A2's name stands bare, and the two are joined
        // with a semicolon.
        assertTrue(out, out.contains("filter_1=收入所有明细成员;成本}"));
    }
}
