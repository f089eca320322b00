package kd.epm.eb.formplugin.logmanage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class EbOlapTraceLogPluginTest {
    @Test
    public void opensAndShowsNothingOfItsOwn() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.logmanage.EbOlapTraceLogPlugin','formId':'eb_olaptracelog'}");
        assertEquals("form opened: eb_olaptracelog\nfields: {}\n", out.replace("\r", "").replaceFirst(" \\(page page\\d+\\)", ""));
    }
}
