/*
 * Checks DynamicTemplateStyleOpPlugin, the designer's style menu. open runs it alone with only
 * styleNumberCache in the parent cache, to check which entries are visible. The private designer
 * runs it with eb_dynamictemplate2 bound to DynamicTemplateProcess2 as its parent, fed
 * DynamicTemplateProcess2Test's parameters, so menu clicks reach a live designer. saveAs's output
 * supplies the stylePojo for DynamicTemplateStylePluginTest.
 */
package kd.epm.eb.formplugin.template.templateview;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DynamicTemplateStyleOpPluginTest {
    private static String open(String style, String actions) throws Exception {
        // Carriage returns are removed so the "\n" matches below hold whatever line endings the
        // output uses.
        return Jobs.run("{'kind':'operation','plugin':'kd.epm.eb.formplugin.template.templateview.DynamicTemplateStyleOpPlugin',"
                + "'formId':'eb_templatestyleop','parentFormId':'eb_dynamictemplate2','parentCache':{'styleNumberCache':'" + style + "'},"
                + "'actions':[" + actions + "]}").replace("\r", "");
    }

    @Test
    public void defaultStyleCannotBeSavedOrDeletedAndAClickCloses() throws Exception {
        // Under style "default", save and delete are hidden, and a rename click closes the menu as
        // the last thing printed.
        String out = open("default", "{'click':'lab_rename'}");
        assertTrue(out, out.contains("state: lab_save.visible = false\nstate: lab_del.visible = false\n"));
        assertTrue(out, out.endsWith("closed\n"));
    }

    @Test
    public void anOwnStyleCanBeSavedAndDeleted() throws Exception {
        // Under any other number, here s01, both entries stay visible.
        String out = open("s01", "");
        assertTrue(out, out.contains("state: lab_save.visible = true\nstate: lab_del.visible = true\n"));
    }

    /** The designer's menu with "save as" clicked: what it printed. */
    static String saveAs() throws Exception {
        return designer(DynamicTemplateProcess2Test.designer(DynamicTemplateProcess2Test.params(true, 0L)), "{'click':'lab_saveas'}");
    }

    /** The designer's menu, the designer (its parameters and input) given, the actions done on the menu. */
    private static String designer(String designer, String actions) throws Exception {
        // `designer` begins with the parameters map and continues with data, controls and fields,
        // so those land at the job's top level. Text appended to it, such as parentCache, does the
        // same.
        return Jobs.run("{'kind':'operation','plugin':'kd.epm.eb.formplugin.template.templateview.DynamicTemplateStyleOpPlugin','formId':'eb_templatestyleop',"
                + "'parentFormId':'eb_dynamictemplate2','forms':{'eb_dynamictemplate2':['kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess2']},"
                + "'parentParams':" + designer + ",'actions':[" + actions + "]}");
    }

    /**
     * The template's own style scheme deleted from the menu: the designer asks, and the answer to its box (on the designer's page)
     * deletes it, the template back on the default; a second answer finds no box.
     */
    @Test
    public void deleteAsksOnTheDesignerWhichDeletesTheSchemeOnYes() throws Exception {
        String confirm = "{'confirm':{'callBackId':'template_delete_btn','result':'Yes'}}";
        // Template 6306 is stored with style 6305 (S02), inserted ahead of the default scheme, and
        // the cache names S02 so the menu treats it as the template's own scheme.
        String out = designer(DynamicTemplateProcess2Test.designer(DynamicTemplateProcess2Test.params(true, 6306L)).replace("'eb_templatestyle':[",
                "'eb_templateentity':[{'id':6306,'model':6301,'templatestyle':6305}],'eb_templatestyle':[{'id':6305,'number':'S02','name':'蓝色表头','model':6301,"
                + "'isdefault':false},") + ",'parentCache':{'styleNumberCache':'S02'}", "{'click':'lab_del'}," + confirm + "," + confirm);
        assertTrue(out, out.contains("parent eb_dynamictemplate2: confirm [template_delete_btn]: 样式方案将被删除，") && out.contains("parent eb_dynamictemplate2: success: 删除成功。"));
        // The box shows on the designer. Yes deletes style 6305 and saves template 6306 back with
        // templatestyle 0, and the repeated answer is refused as no box is shown.
        assertTrue(out, out.contains("deleted: eb_templatestyle 6305") && out.contains("saved: eb_templateentity {templatestyle=0, model=6301, id=6306}"));
        assertTrue(out, out.contains("confirm refused: template_delete_btn (not shown)"));
    }

    @Test
    public void saveAsReachesTheDesignerThatOpensTheNameOfTheNewScheme() throws Exception {
        String out = saveAs();
        // Save as is handed to the designer, which opens the modal naming dialog for the new
        // scheme.
        assertTrue(out, out.contains("parent eb_dynamictemplate2: opened: eb_templatestyle [Modal, caption 另存为方案, callback scheme_name_close_callback"));
    }
}
