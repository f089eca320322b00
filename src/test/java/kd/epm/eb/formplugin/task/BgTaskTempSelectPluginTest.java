/*
 * Checks that the template-select form builds its tree from the tasks of the given model, with one
 * parent row per task list and one leaf row per task, and expands the list of the previous task.
 */
package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgTaskTempSelectPluginTest {
    @Test
    public void groupsTheModelsTasksUnderTheirListAndOpensThePreviousOnesList() throws Exception {
        // Tasks 98111 and 98112 share this list of model 9801, while task 98113's list belongs to
        // model 9899, so the test expects 98113 to be left out of the tree.
        String list = "'tasklist':{'id':9810,'name':'List X','model':9801,'bizmodel':9802}";
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.task.BgTaskTempSelectPlugin','formId':'eb_tasktempselect',"
                + "'params':{'model':9801,'bizmodel':9802,'oldTaskTemp':'98112'},"
                + "'data':{'eb_task':[{'id':98111,'name':'T1','number':'t1','isclosed':'0'," + list + "},"
                + "{'id':98112,'name':'T2','number':'t2','isclosed':'0'," + list + "},"
                + "{'id':98113,'name':'T3','number':'t3','isclosed':'0','tasklist':{'id':9820,'name':'Other','model':9899,'bizmodel':9802}}]},"
                + "'controls':{'treeentryentity':'kd.bos.form.control.TreeEntryGrid','searchap':'kd.bos.form.control.Search'}}");
        assertTrue(out, out.contains("fields: {treeentryentity=[{isleaf=0, listname=List X, id=9810, pid=0}, "
                + "{isleaf=1, taskname=T1, number=t1, id=98111, pid=9810}, {isleaf=1, taskname=T2, number=t2, id=98112, pid=9810}]}"));
        // oldTaskTemp 98112 sits under list 9810, the tree's row 0, so that row is the one
        // expected to be expanded.
        assertTrue(out, out.contains("state: treeentryentity[0].expanded = true"));
    }
}
