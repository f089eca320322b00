/*
 * Clicks the task info item on the distributed task list and expects the status form
 * eb_distribu_task_info to open as a modal.
 */
package kd.epm.eb.formplugin.taskdistributed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

/**
 * Runs the list plug-in with a single item click and checks the output for the opened form.
 */
public class MasterTaskListPluginTest {
    @Test
    public void taskInfoOpensTheStatusForm() throws Exception {
        // The plug-in registers its listener on the item key itself (registerListener).
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.taskdistributed.MasterTaskListPlugin',"
                + "'formId':'eb_distribu_task','billFormId':'eb_distribu_task',"
                + "'actions':[{'itemClick':['btn_taskinfo','btn_taskinfo']}]}");
        assertTrue(out, out.contains("opened: eb_distribu_task_info [Modal]"));
    }
}
