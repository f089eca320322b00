package kd.epm.eb.formplugin.model.permission;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class EBFunPermPluginTest {
    @Test
    public void opensWithTheDimensionColumnsShown() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.model.permission.EBFunPermPlugin','formId':'eb_funperm',"
                + "'controls':{'orglist':'kd.bos.form.control.EntryGrid'},"
                + "'data':{'epm_perm_config':[{'id':1,'appnum':'eb'},{'id':2,'appnum':'xyz'}]}}");
        assertTrue(out, out.contains("state: dim_num.visible = true\nstate: dim_name.visible = true"));
    }
}
