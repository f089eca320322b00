package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgTaskExecutePluginTest {
    @Test
    public void theTaskPageIsBehindTheLicenceGate() throws Exception {
        // the task execution page (eb_executetask) is a licensed form of the budget management application: the host's licence refuses it
        String out = Jobs.run(TaskPage.with("{'kind':'form','plugin':'kd.epm.eb.formplugin.task.BgTaskExecutePlugin','formId':'eb_executetask','actions':[{'treeNodeClick':['tasktree','9911_9942_2']}]}"));
        assertTrue(out, out.contains("open cancelled: eb_executetask") && out.contains("No licence is available on this host."));
    }
}
