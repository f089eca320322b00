/*
 * Exercises the removal of templates from the right tree of the scheme's templates page.
 */
package kd.epm.eb.formplugin.erp.helper;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.erp.scheme.template.ErpSchemeTemplateFormPluginTest;

/** The helper of the scheme's templates page removes the templates ticked on the right. */
public class ErpSchemeTemplateHelperTest {
    @Test
    public void removesTheTickedTemplate() throws Exception {
        // Node 21 is ticked on the left and added; remove with nothing ticked on the right gives
        // the 请选择模板 tip; then 31 is ticked and removed, leaving only 32 under 21.
        String out = ErpSchemeTemplateFormPluginTest.run("{'treeNodeCheck':['treetleft','21',true]},{'click':'btnadd'},{'click':'btnremove'},"
                + "{'treeNodeCheck':['treetright','31',true]},{'click':'btnremove'}");
        assertTrue(out, out.contains("tip: 请选择模板。"));
        assertTrue(out, out.contains("state: treetright.nodes = [全部(20, kdfont kdfont-wenjianjia)[费用(21, kdfont kdfont-wenjianjia)"
                + "[预算表2(32, kdfont kdfont-putongbaobiao)]]]"));
    }
}
