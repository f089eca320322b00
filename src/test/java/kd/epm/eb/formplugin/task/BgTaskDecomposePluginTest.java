package kd.epm.eb.formplugin.task;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgTaskDecomposePluginTest {
    @Test
    public void theDecompositionPageIsBehindTheLicenceGate() throws Exception {
        // the task decomposition (eb_taskdecompose) is a licensed form of the budget application (bgmd): the host's licence refuses it
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.task.BgTaskDecomposePlugin','formId':'eb_taskdecompose','controls':{'lefttree':'kd.bos.form.control.TreeView','to_dec_entryentity':'kd.bos.form.control.EntryGrid','dec_entryentity':'kd.bos.form.control.EntryGrid','searchap':'kd.bos.form.control.Search'},'fields':{'eb_taskdecompose':{'model':'ref:epm_model','to_org':'ref:epm_entitymembertree','to_orgview':'ref:eb_dimensionview','to_task':'ref:eb_task','to_supervisors':'refs:bos_user','org':'ref:epm_entitymembertree','task':'ref:eb_task','detemplate':'refs:eb_templateentity','executors':'refs:bos_user','supervisors':'refs:bos_user','manager':'ref:bos_user','modifier':'ref:bos_user','to_manager':'ref:bos_user','to_modifier':'ref:bos_user'}},'actions':[{'itemClick':['toolbar','decompose']}]}");
        assertTrue(out, out.contains("open cancelled: eb_taskdecompose") && out.contains("No licence is available on this host."));
    }
}
