package kd.epm.eb.formplugin.control;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ControlOperLogResultPluginTest {
    @Test
    public void showsTheLogMessageAndOffersEachDetailEntryFirstChosen() throws Exception {
        String log = "{\\'showMessage\\':\\'over budget\\',\\'detailMap\\':{\\'detailbalance\\':{\\'entryMap\\':{\\'r1\\':{},\\'r2\\':{}},"
                + "\\'aliasMap\\':{\\'r1\\':\\'Rule one\\',\\'r2\\':\\'Rule two\\'}}}}";
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.control.ControlOperLogResultPlugin','formId':'eb_controlresult',"
                + "'params':{'log':'" + log + "'},'controls':{'dimmaterule':'kd.bos.form.field.ComboEdit'}}");
        assertTrue(out, out.contains("fields: {result=over budget, dimmaterule=r1}"));
        assertTrue(out, out.contains("state: dimmaterule.items = [r1 Rule one, r2 Rule two]"));
    }
}
