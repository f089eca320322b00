/*
 * Checks DynamicTemplateStylePlugin, the dialog that names a style scheme. It receives a stylePojo
 * taken from the list's rename output or the designer menu's save-as output, sets a name, presses
 * OK, and the test reads the tips and saved records.
 */
package kd.epm.eb.formplugin.template.templateview;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DynamicTemplateStylePluginTest {
    @Test
    public void renamesTheStyleTheListHandsOverButNotToANameTaken() throws Exception {
        // Renaming S1 (4600000000011) to Plain, the name of S2, gives a tip, and Green is then
        // saved. The assertion requires the second OK's returned id and "closed" to follow that
        // tip directly.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.templateview.DynamicTemplateStylePlugin',"
                + "'formId':'eb_templatestyle','parentFormId':'eb_templatestylelist','pkId':4600000000011,"
                + "'params':{'model':46001,'stylePojo':'" + DynamicTemplateStyleListPluginTest.renamedStyle() + "'},"
                + "'fields':{'eb_templatestyle':{'name':'lang'}},'data':{" + DynamicTemplateStyleListPluginTest.STYLES + "},"
                + "'actions':[{'set':['name','Plain']},{'click':'btn_ok'},{'set':['name','Green']},{'click':'btn_ok'}]}");
        assertTrue(out, out.contains("tip: 同一体系下已经存在名称为“Plain”的样式方案，请修改方案名称后再操作。\nreturned: 4600000000011\nclosed\n"));
        assertTrue(out, out.contains("saved: eb_templatestyle {number=S1, name=Green, model=46001, id=4600000000011"));
    }

    @Test
    public void aSchemeSavedAsNewKeepsTheDesignersStyles() throws Exception {
        // Takes the stylePojo from the designer menu's save-as output, so the new scheme starts
        // from the designer's styles.
        Matcher pojo = Pattern.compile("stylePojo=([A-Za-z0-9+/=]+)").matcher(DynamicTemplateStyleOpPluginTest.saveAs());
        assertTrue(pojo.find());
        // Opened in ADDNEW status with only the default scheme stored.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.templateview.DynamicTemplateStylePlugin','formId':'eb_templatestyle',"
                + "'parentFormId':'eb_dynamictemplate2','status':'ADDNEW','params':{'model':6301,'stylePojo':'" + pojo.group(1) + "'},"
                + "'fields':{'eb_templatestyle':{'name':'lang'}},'data':{'eb_templatestyle':[{'id':6304,'number':'default','name':'default','model':6301}]},"
                + "'actions':[{'set':['name','Bold rows']},{'click':'btn_ok'}]}");
        // The saved rowjson keeps the default scheme's left/mid bold rows, and the cell style
        // keeps vertical "below", both set in DynamicTemplateProcess2Test.designer.
        assertTrue(out, out.contains("rowjson={\"showNameString\":\"0\",\"backgroundColorString\":null,\"foreColorString\":null,\"alignAndFontPojo\":{\"horizontalString\":\"left\",\"verticalString\":\"mid\",\"fontStyleStringSet\":[\"b\"]") && out.contains("\"verticalString\":\"below\""));
    }
}
