package kd.epm.eb.formplugin.template.templateview;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DynamicTemplateStyleOpPluginTest {
    private static String open(String style, String actions) throws Exception {
        return Jobs.run("{'kind':'operation','plugin':'kd.epm.eb.formplugin.template.templateview.DynamicTemplateStyleOpPlugin',"
                + "'formId':'eb_templatestyleop','parentFormId':'eb_dynamictemplate2','parentCache':{'styleNumberCache':'" + style + "'},"
                + "'actions':[" + actions + "]}").replace("\r", "");
    }

    @Test
    public void defaultStyleCannotBeSavedOrDeletedAndAClickCloses() throws Exception {
        String out = open("default", "{'click':'lab_rename'}");
        assertTrue(out, out.contains("state: lab_save.visible = false\nstate: lab_del.visible = false\n"));
        assertTrue(out, out.endsWith("closed\n"));
    }

    @Test
    public void anOwnStyleCanBeSavedAndDeleted() throws Exception {
        String out = open("s01", "");
        assertTrue(out, out.contains("state: lab_save.visible = true\nstate: lab_del.visible = true\n"));
    }

    /** The designer's menu with "save as" clicked: what it printed. */
    static String saveAs() throws Exception {
        return Jobs.run("{'kind':'operation','plugin':'kd.epm.eb.formplugin.template.templateview.DynamicTemplateStyleOpPlugin','formId':'eb_templatestyleop',"
                + "'parentFormId':'eb_dynamictemplate2','forms':{'eb_dynamictemplate2':['kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess2']},"
                + "'parentParams':" + DynamicTemplateProcess2Test.designer(DynamicTemplateProcess2Test.params(true)) + ",'actions':[{'click':'lab_saveas'}]}");
    }

    @Test
    public void saveAsReachesTheDesignerThatOpensTheNameOfTheNewScheme() throws Exception {
        String out = saveAs();
        assertTrue(out, out.contains("parent eb_dynamictemplate2: opened: eb_templatestyle [Modal, caption 另存为方案, callback scheme_name_close_callback"));
    }
}
