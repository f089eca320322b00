package kd.epm.eb.formplugin.erp.receive;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The receiving wizard's base does its work only when the wizard calls it: opened alone it shows nothing. */
public class ErpSchemeReceiveMainParentPluginTest {
    @Test
    public void opensWithoutShowingAnything() throws Exception {
        String out = ErpSchemeReceiveMainPluginTest.run("ErpSchemeReceiveMainParentPlugin", 91, "{'click':'barnext'},{'click':'barexit'}");
        assertEquals("form opened: eb_erpscheme_receive\nfields: {}\n", out.replace("\r", "").replaceFirst(" \\(page page\\d+\\)", ""));
    }
}
