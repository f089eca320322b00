/*
 * Checks DynamicTemplateStyleListPlugin, the list of style schemes for model 46001, against two
 * records: S1 (not default) and S2 (default). rename selects S1 and runs rename. renamedStyle
 * pulls the base64 stylePojo the dialog receives out of that output, and
 * DynamicTemplateStylePluginTest uses it to open the rename dialog.
 */
package kd.epm.eb.formplugin.template.templateview;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DynamicTemplateStyleListPluginTest {
    /**
     * Also read by DynamicTemplateStylePluginTest so the dialog sees the same records, including
     * the name Plain that is already taken.
     */
    static final String STYLES = "'eb_templatestyle':[{'id':4600000000011,'number':'S1','name':'Blue','model':46001,'isdefault':false},"
            + "{'id':4600000000012,'number':'S2','name':'Plain','model':46001,'isdefault':true}]";

    /** The list's rename of style S1: what it printed. */
    static String rename() throws Exception {
        return Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.template.templateview.DynamicTemplateStyleListPlugin',"
                + "'formId':'eb_templatestylelist','billFormId':'eb_templatestyle','parentFormId':'eb_dynamictemplate2',"
                + "'params':{'model':46001},'data':{" + STYLES + "},'actions':[{'select':[4600000000011]},{'operate':'rename'}]}");
    }

    /** The style scheme that the rename dialog gets (stylePojo). */
    static String renamedStyle() throws Exception {
        // Takes the first run of base64 characters after "stylePojo=", and the assertion fails if
        // there is none.
        Matcher pojo = Pattern.compile("stylePojo=([A-Za-z0-9+/=]+)").matcher(rename());
        assertTrue(pojo.find());
        return pojo.group(1);
    }

    @Test
    public void renameOpensTheDialogOnTheSelectedStyle() throws Exception {
        String out = rename();
        assertTrue(out, out.contains("opened: eb_templatestyle [Modal, caption 方案重命名, EDIT, callback rename_closed_callback"));
        // The dialog opens modal in edit mode on bill 4600000000011 (S1), with model 46001 among
        // its parameters.
        assertTrue(out, out.contains(", model=46001} bill 4600000000011"));
    }

    @Test
    public void deleteOfTheDefaultStyleIsRefusedAndKeepsIt() throws Exception {
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.template.templateview.DynamicTemplateStyleListPlugin',"
                + "'formId':'eb_templatestylelist','billFormId':'eb_templatestyle','parentFormId':'eb_dynamictemplate2',"
                + "'params':{'model':46001},'data':{" + STYLES + "},'actions':[{'select':[4600000000012]},{'operate':'delete'}]}");
        // Deleting S2, the default scheme, is refused with a tip and the delete operation is
        // cancelled.
        assertTrue(out, out.contains("tip: 默认方案不允许删除，请先指定其他默认方案后再删除。"));
        assertTrue(out, out.contains("operation cancelled: delete"));
    }
}
