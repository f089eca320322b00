/*
 * Tests the style operation menu. Its parent page caches the current style number, and the menu
 * shows the save and delete entries only for a non-default style.
 */
package kd.epm.eb.formplugin.template.templateview;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DynamicTemplateStyleOpPluginTest {
    /**
     * Carriage returns are removed so the newline-delimited assertions hold whatever line ending
     * the output uses.
     */
    private static String open(String style, String actions) throws Exception {
        return Jobs.run("{'kind':'operation','plugin':'kd.epm.eb.formplugin.template.templateview.DynamicTemplateStyleOpPlugin',"
                + "'formId':'eb_templatestyleop','parentFormId':'eb_dynamictemplate2','parentCache':{'styleNumberCache':'" + style + "'},"
                + "'actions':[" + actions + "]}").replace("\r", "");
    }

    @Test
    public void defaultStyleCannotBeSavedOrDeletedAndAClickCloses() throws Exception {
        // With the style number "default", the save and delete labels are hidden. Clicking the
        // rename label closes the menu, and "closed" is the last line printed.
        String out = open("default", "{'click':'lab_rename'}");
        assertTrue(out, out.contains("state: lab_save.visible = false\nstate: lab_del.visible = false\n"));
        assertTrue(out, out.endsWith("closed\n"));
    }

    @Test
    public void anOwnStyleCanBeSavedAndDeleted() throws Exception {
        // Passing no actions checks only the state set when the menu opens; s01 is not the
        // default, so both labels stay visible.
        String out = open("s01", "");
        assertTrue(out, out.contains("state: lab_save.visible = true\nstate: lab_del.visible = true\n"));
    }
}
