package kd.epm.eb.formplugin.dimension.action.asynctask;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class AccountMemberExportTaskTest {
    @Test
    public void theDataSetListItWorksOnIsBehindTheLicenceGate() throws Exception {
        // the export works on the data set list (eb_datasetlist), a licensed form of the budget application (bgmd): the page is refused and nothing is exported
        String out = Jobs.run("{'kind':'task','controls':{'treeentryentity':'kd.bos.form.control.TreeEntryGrid','model':'kd.bos.form.field.BasedataEdit','treeviewap':'kd.bos.form.control.TreeView','entryentity':'kd.bos.form.control.EntryGrid','tabap':'kd.bos.form.container.Tab','searchap':'kd.bos.form.control.Search','billlistap':'kd.bos.list.BillList','modellabel':'kd.bos.form.control.Label'},'fields':{'eb_datasetlist':{'model':'ref:epm_model'}},'plugin':'kd.epm.eb.formplugin.dimension.action.asynctask.AccountMemberExportTask','page':{'formId':'eb_datasetlist','plugin':'kd.epm.eb.formplugin.dataset.DataSetListPlugin','pageId':'p1','params':{'model':7731}}}");
        assertTrue(out, out.contains("open cancelled: eb_datasetlist") && out.contains("No licence is available on this host.") && !out.contains("task done"));
    }
}
