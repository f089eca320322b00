package kd.epm.eb.formplugin.rpa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RpaIntegrationEditPluginTest {
    @Test
    public void withoutModelSaveIsRefused() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.rpa.RpaIntegrationEditPlugin','formId':'eb_rpa_integration',"
                + "'params':{'KEY_MODEL_ID':'0','key_cate_id':'0'},"
                + "'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel','bizmodel':'kd.bos.form.field.BasedataEdit'},"
                + "'operations':{'save':'save'},"
                + "'actions':[{'set':['number','R1']},{'operate':'save'}]}");
        assertTrue(out, out.contains("读取体系失败，请返回后重试。"));
        assertFalse(out, out.contains("saved:"));
    }
}
