package kd.epm.eb.formplugin.template;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BgTemplatePartEditPluginTest {
    // The launcher opens forms in ADDNEW status only, so the modifier stamp of an edit is not reached.
    @Test
    public void saveReturnsTheSavedIdToTheParentAndCloses() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.BgTemplatePartEditPlugin','formId':'eb_templatepart',"
                + "'operations':{'save':'save'},'actions':[{'set':['number','P9601']},{'operate':'save'}]}");
        int at = out.indexOf("saved: eb_templatepart {number=P9601, id=");
        assertTrue(out, at >= 0);
        String id = out.substring(out.indexOf("id=", at) + 3, out.indexOf('}', at));
        assertTrue(out, out.contains("returned: " + id + "\n") && out.contains("closed"));
    }
}
