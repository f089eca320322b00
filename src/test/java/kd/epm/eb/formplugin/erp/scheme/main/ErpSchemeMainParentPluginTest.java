package kd.epm.eb.formplugin.erp.scheme.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ErpSchemeMainParentPluginTest {
    @Test
    public void opensWithoutShowingAnything() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.scheme.main.ErpSchemeMainParentPlugin','formId':'eb_erpscheme'}");
        assertEquals("form opened: eb_erpscheme\nfields: {}\n", out.replace("\r", "").replaceFirst(" \\(page page\\d+\\)", ""));
    }
}
