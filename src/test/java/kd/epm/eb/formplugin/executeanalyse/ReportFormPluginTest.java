package kd.epm.eb.formplugin.executeanalyse;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ReportFormPluginTest {
    /** A licensed report of the eb app is refused by the licence service, and the refusal cancels the open. */
    @Test
    public void licensedFormIsRefusedBehindTheLicenceGate() throws Exception {
        String out = Jobs.run("{'kind':'report','plugin':'kd.epm.eb.formplugin.executeanalyse.ReportFormPlugin',"
                + "'formId':'eb_executeanalyselist','appId':'eb','parentFormId':'eb_model',"
                + "'query':'kd.epm.eb.formplugin.control.ControlOperLogResultListDataPlugin'}").replace("\r", "");
        assertEquals("open cancelled: eb_executeanalyselist\nmessage: No licence is available on this host.\n", out);
    }
}
