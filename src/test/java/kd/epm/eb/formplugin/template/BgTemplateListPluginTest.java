package kd.epm.eb.formplugin.template;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgTemplateListPluginTest {
    @Test
    public void theTemplateListIsBehindTheLicenceGate() throws Exception {
        // the template list (eb_templatelist) is a licensed form of the budget application (bgmd): the host's licence refuses it, nothing is copied
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.template.BgTemplateListPlugin','formId':'eb_templatelist','controls':{'templatecatalogtree':'kd.bos.form.control.TreeView','searchap':'kd.bos.form.control.Search'},'fields':{'eb_templatelist':{'modelbd':'ref:epm_model','treecheckbox':'bool'}},'billFormId':'eb_templateentity','actions':[{'select':[9821,9822]},{'itemClick':['toolbarap','btn_copytemplate']}]}");
        assertTrue(out, out.contains("open cancelled: eb_templatelist") && out.contains("No licence is available on this host."));
    }
}
