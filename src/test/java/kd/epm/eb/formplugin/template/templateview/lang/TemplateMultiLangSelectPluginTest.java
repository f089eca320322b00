/*
 * Runs the language-select form plugin through Jobs.run with two enabled languages, a current
 * language of en_US and a single click on btn_ok. It checks that the combo lists both languages in
 * stored order as number and name, and that the form returns the current language and closes.
 */
package kd.epm.eb.formplugin.template.templateview.lang;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class TemplateMultiLangSelectPluginTest {
    static final String LANGS = "'inte_enabledlang':[{'id':1,'number':'zh_CN','name':'中文','isdefault':true},"
            + "{'id':2,'number':'en_US','name':'English'}]";

    @Test
    public void listsTheEnabledLanguagesAndReturnsTheChosenOne() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.templateview.lang.TemplateMultiLangSelectPlugin',"
                + "'formId':'eb_template_langselect','params':{'model':97312,'currLang':'en_US'},"
                + "'controls':{'combolang':'kd.bos.form.field.ComboEdit'},'data':{" + LANGS + "},'actions':[{'click':'btn_ok'}]}");
        assertTrue(out, out.contains("state: combolang.items = [zh_CN 中文, en_US English]"));
        // The newline between the returned map and "closed" requires the close to come right after
        // the return, with no other output between them.
        assertTrue(out, out.contains("returned: {lang=en_US}\nclosed"));
    }
}
