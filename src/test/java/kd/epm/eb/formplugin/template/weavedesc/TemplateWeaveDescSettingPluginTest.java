/*
 * Exercises the description-setting plugin as an operation-kind job. open builds one job with a
 * stored description row (id 77, template 5) and one attachment already stored on
 * attachmentpanelap for that row; only the parent form and the actions vary. Under eb_fixtemplate
 * the description is shown and btn_close is hidden. Under another parent the flex panels are
 * hidden or disabled. An upload batch that repeats the stored file name is cancelled.
 */
package kd.epm.eb.formplugin.template.weavedesc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class TemplateWeaveDescSettingPluginTest {
    private static String open(String parent, String actions) throws Exception {
        // Carriage returns are stripped so that the expected strings can join lines with \n alone.
        return Jobs.run("{'kind':'operation','plugin':'kd.epm.eb.formplugin.template.weavedesc.TemplateWeaveDescSettingPlugin',"
                + "'formId':'eb_weavedescsetting','parentFormId':'" + parent + "','params':{'templateId':5},"
                + "'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel'},"
                + "'data':{'eb_weavedescentity':[{'id':77,'template':5,'desc':'编制说明'}],'bos_attachment':[{'id':1,"
                + "'formId':'eb_weavedescentity','pkId':77,'attachKey':'attachmentpanelap','name':'a.xlsx','size':10,'url':'/f/a.xlsx'}]},"
                + "'actions':[" + actions + "]}").replace("\r", "");
    }

    @Test
    public void fromATemplateShowsTheStoredDescriptionEditable() throws Exception {
        String out = open("eb_fixtemplate", "");
        assertTrue(out, out.contains("fields: {description=编制说明}\nstate: btn_close.visible = false\n"));
        // Under eb_fixtemplate no state change touches flexpanelap, which is why its name must not
        // appear anywhere in the output.
        assertFalse(out, out.contains("flexpanelap"));
    }

    @Test
    public void elsewhereTheDescriptionIsReadOnly() throws Exception {
        String out = open("eb_reportscheme", "");
        assertTrue(out, out.contains("state: flexpanelap.visible = false\nstate: flexpanelap1.enable = false\n"));
    }

    @Test
    public void uploadingAStoredAttachmentAgainIsRefusedNamingOnlyIt() throws Exception {
        String out = open("eb_fixtemplate", "{'upload':['attachmentpanelap',[{'name':'a.xlsx','size':10,'url':'/t/a'},"
                + "{'name':'b.xlsx','size':5,'url':'/t/b'}]]}");
        // Only a.xlsx matches the stored attachment's name, so b.xlsx is left out of the bracketed
        // list in the refusal message.
        assertTrue(out, out.contains("attachmentpanelap.uploadCancelled = [a.xlsx]已存在于上传的列表当中，上传失败。"));
    }
}
