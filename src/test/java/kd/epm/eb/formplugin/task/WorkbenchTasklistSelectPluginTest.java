/*
 * Opens the task list selection form for model 9903's budget period tree. It clicks the year
 * FY2026, optionally selects the first row and confirms, then checks the tree, the rows shown and
 * the id returned. Without a selection it checks that the form closes with no answer.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class WorkbenchTasklistSelectPluginTest {
    /**
     * Builds the nested task list record that each task carries. It repeats the id, number, name
     * and year of the matching eb_tasklist record, so the two must be kept in step.
     */
    private static String list(int id, String number, String name, int year, String yearNumber) {
        return "{'id':" + id + ",'model':97003,'number':'" + number + "','name':'" + name + "','year':{'id':" + year + ",'number':'" + yearNumber + "'}}";
    }

    /**
     * ROWS is a token that each run replaces. The replacement for a selection ends with a comma,
     * and the empty replacement leaves the array valid, because ROWS sits directly before the
     * final click action.
     */
    private static final String RUN = "{'kind':'form','plugin':'kd.epm.eb.formplugin.task.WorkbenchTasklistSelectPlugin','formId':'eb_tasklistselect','params':{'model':97003},"
            + "'controls':{'lefttree':'kd.bos.form.control.TreeView','entryentity':'kd.bos.form.control.EntryGrid','searchlist':'kd.bos.form.control.Search','btnok':'kd.bos.form.control.Button'},"
            + "'entries':{'entryentity':['tasklistname','taskname','year','id']},'data':{'epm_model':[{'id':97003,'number':'M7'}],"
            + "'epm_dimension':[{'id':71,'model':97003,'number':'BudgetPeriod','name':'BudgetPeriod','membermodel':'epm_periodmembertree','dseq':1}],"
            + "'epm_periodmembertree':[{'id':31,'model':97003,'dimension':71,'number':'FY2026','name':'FY2026','level':1},{'id':32,'model':97003,'dimension':71,'number':'FY2027','name':'FY2027','level':1}],"
            + "'eb_tasklist':[{'id':61,'model':97003,'number':'L1','name':'Plan A','year':31},{'id':62,'model':97003,'number':'L2','name':'Plan B','year':32}],"
            + "'eb_task':[{'id':1,'name':'T1','tasklist':" + list(61, "L1", "Plan A", 31, "FY2026") + "},{'id':2,'name':'T2','tasklist':" + list(61, "L1", "Plan A", 31, "FY2026") + "},"
            + "{'id':3,'name':'T3','tasklist':" + list(62, "L2", "Plan B", 32, "FY2027") + "}]},'actions':[{'treeNodeClick':['lefttree','31']},ROWS{'click':'btnok'}]}";

    @Test
    public void listsTheTaskListsOfTheYearAndReturnsTheOneSelected() throws Exception {
        // Selects row 0, the only row FY2026 yields, before OK is clicked.
        String out = Jobs.run(RUN.replace("ROWS", "{'selectRows':['entryentity',[0]]},"));
        // The tree has the BudgetPeriod dimension as its root, with both years beneath it shown as
        // name and id.
        assertTrue(out, out.contains("state: lefttree.nodes = [BudgetPeriod(BudgetPeriod)[FY2026(31), FY2027(32)]]"));
        // Tasks T1 and T2 belong to list 61, so they are shown joined by a semicolon. Plan B
        // belongs to year 32 and is not expected in the grid.
        assertTrue(out, Jobs.shown(out).contains("entryentity=[{tasklistname=Plan A, year=31, taskname=T1;T2,") && out.contains("id=61}]"));
        assertTrue(out, out.contains("returned: 61"));
        // No row selected: the page closes without an answer.
        out = Jobs.run(RUN.replace("ROWS", ""));
        // With no row selected, OK closes the page without returning any value.
        assertTrue(out, out.contains("closed"));
        assertFalse(out, out.contains("returned:"));
    }
}
