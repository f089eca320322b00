package kd.epm.eb.formplugin.paramter;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ParamterControlPluginTest {
    @Test
    public void theControlParametersPageIsBehindTheLicenceGate() throws Exception {
        // the control parameters (eb_parametercontrolset) need the budget control's performance group, which the host's licence refuses
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.paramter.ParamterControlPlugin','formId':'eb_parametercontrolset','controls':{'treeviewap':'kd.bos.form.control.TreeView',"
                + "'treeentryentity':'kd.bos.form.control.TreeEntryGrid','searchap':'kd.bos.form.control.Search','searchap1':'kd.bos.form.control.Search'},'actions':[{'search':['searchap1','E2']}]}");
        assertTrue(out, out.contains("open cancelled: eb_parametercontrolset") && out.contains("No licence is available on this host."));
    }
}
