/*
 * Tests the dialog that shows one cell's text in each enabled language; LANGS from the
 * language-select test supplies the language data.
 */
package kd.epm.eb.formplugin.template.templateview.lang;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class TemplateMultiLangCellInfoPluginTest {
    @Test
    public void showsTheCellsTextInEachEnabledLanguage() throws Exception {
        // Only rows for template 70 and cell B3 are shown. Row 13 belongs to C3 and is left out.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.templateview.lang.TemplateMultiLangCellInfoPlugin',"
                + "'formId':'eb_template_langcell','params':{'model':97310,'templateId':70,'cell':'B3'},'data':{"
                + TemplateMultiLangSelectPluginTest.LANGS + ",'eb_template_multilan':["
                + "{'id':11,'model':97310,'template':70,'cell':'B3','langnumber':'zh_CN','content':'收入'},"
                + "{'id':12,'model':97310,'template':70,'cell':'B3','langnumber':'en_US','content':'Revenue'},"
                + "{'id':13,'model':97310,'template':70,'cell':'C3','langnumber':'en_US','content':'Cost'}]}}");
        // Each field key is langfield_ plus the language number in lower case, so zh_CN becomes
        // langfield_zh_cn.
        assertTrue(out, out.contains("fields: {langfield_zh_cn=收入, langfield_en_us=Revenue}"));
        // One field is laid out per language and captioned with the language's name.
        assertTrue(out, out.contains("items=[{id=langfield_zh_cn, type=field, name=中文,") && out.contains("{id=langfield_en_us, type=field, name=English,"));
    }
}
