package kd.epm.eb.formplugin.versioncopy;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class VersionCopySchemePluginTest {
    private static String controls() {
        StringBuilder s = new StringBuilder("{'businessmodel':'kd.bos.form.field.BasedataEdit','srcversion':'kd.bos.form.field.BasedataEdit',"
                + "'tarversion':'kd.bos.form.field.BasedataEdit','orgview':'kd.bos.form.field.BasedataEdit','dim':'kd.bos.form.field.BasedataEdit','entryentity':'kd.bos.form.control.EntryGrid'");
        for (String k : new String[] {"entity", "account", "budgetperiod", "datatype", "changetype", "audittrail", "currency", "metric",
                "internalcompany", "customize1", "customize2", "customize3", "customize4", "customize5", "customize6"}) {
            s.append(",'src_").append(k).append("':'kd.bos.form.field.BasedataEdit','tar_").append(k).append("':'kd.bos.form.field.BasedataEdit'");
        }
        return s.append('}').toString();
    }

    @Test
    public void withoutModelItSaysTheModelIsMissing() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.versioncopy.VersionCopySchemePlugin','formId':'eb_versioncopyscheme',"
                + "'params':{'model':'0'},'controls':" + controls() + "}");
        assertTrue(out, out.contains("体系不存在。"));
    }
}
