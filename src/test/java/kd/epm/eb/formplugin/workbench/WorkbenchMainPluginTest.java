package kd.epm.eb.formplugin.workbench;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class WorkbenchMainPluginTest {
    /** The workbench is licensed (app bgm): with no licence on this host it does not open. */
    @Test
    public void theWorkbenchStopsAtTheLicenceGate() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.workbench.WorkbenchMainPlugin','formId':'bgm_workbench_main',"
                + "'params':{'model':9992},"
                + "'controls':{'orgtree':'kd.bos.form.control.TreeView','tabap':'kd.bos.form.container.Tab','searchap':'kd.bos.form.control.Search',"
                + "'billlist_entity':'kd.bos.form.control.EntryGrid','filtercontainerap':'kd.bos.filter.FilterContainer','flexdim':'kd.bos.form.container.Container',"
                + "'modellabel':'kd.bos.form.control.Label'},'data':{'epm_model':[{'id':9992,'number':'M999','name':'Plan'},{'id':9993,'number':'M998','name':'Cost'}]},"
                + "'actions':[{'treeNodeClick':['orgtree','99811']}]}");
        assertTrue(out, out.startsWith("open cancelled: bgm_workbench_main\nmessage: No licence is available on this host.\n"));
    }
}
