package kd.epm.eb.formplugin.dimension;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class VitualMemberPluginTest {
    @Test
    public void searchWithoutModelIsRefused() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.VitualMemberPlugin','formId':'eb_vitualmember','controls':{'dimension':'kd.bos.form.field.BasedataEdit'},"
                + "'actions':[{'click':'search'}]}");
        assertTrue(out, out.contains("please check model"));
    }
}
