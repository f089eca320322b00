package kd.epm.eb.formplugin.adminmode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class AnnouncementAddPluginTest {
    @Test
    public void numberLongerThanThirtyIsRefusedAndNothingReturned() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.adminmode.AnnouncementAddPlugin','formId':'eb_mntscheme_add',"
                + "'controls':{'btnok':'kd.bos.form.control.Button'},"
                + "'actions':[{'set':['number','S0123456789012345678901234567890']},{'click':'btnok'}]}");
        assertTrue(out, out.contains("error: ") && out.contains("不能超过30。"));
        assertFalse(out, out.contains("returned:"));
    }
}
