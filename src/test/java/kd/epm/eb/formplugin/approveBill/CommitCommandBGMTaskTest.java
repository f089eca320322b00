package kd.epm.eb.formplugin.approveBill;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.task.TaskPage;

public class CommitCommandBGMTaskTest {
    @Test
    public void theBatchSubmitsTaskPageIsBehindTheLicenceGate() throws Exception {
        // the batch submit runs from the task execution page (eb_executetask), which the budget management application licenses: refused, nothing is submitted
        String out = Jobs.run(TaskPage.with("{'kind':'form','plugin':'kd.epm.eb.formplugin.task.BgTaskExecutePlugin','formId':'eb_executetask','actions':[{'selectRows':['entryentity',[0,1]]},{'itemClick':['toolbaraptask1','batch_commit']}]}"));
        assertTrue(out, out.contains("open cancelled: eb_executetask") && out.contains("No licence is available on this host."));
    }
}
