package kd.epm.eb.formplugin.materule;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DimensionMateRuleListPluginTest {
    /** The list of match rule groups of budget control is behind the licence gate: the open is refused. */
    @Test
    public void matchRuleListIsRefusedBehindTheLicenceGate() throws Exception {
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.materule.DimensionMateRuleListPlugin',"
                + "'formId':'bos_list','billFormId':'eb_adddimmaterule','appId':'bgc',"
                + "'data':{'epm_model':[{'id':97004,'number':'M1','reporttype':'6'}],'eb_adddimmaterule':[{'id':1,'number':'R1','status':true},{'id':2,'number':'R2','status':false}]}}")
                .replace("\r", "");
        assertEquals("open cancelled: bos_list\nmessage: No licence is available on this host.\n", out);
    }
}
