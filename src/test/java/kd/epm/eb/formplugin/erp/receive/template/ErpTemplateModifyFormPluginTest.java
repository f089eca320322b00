/*
 * Opens the template-modify form as if from the template list, for template 9111 (number T1, name
 * Old) of model 9101, then sets a number and clicks OK. A free number, or the template's own, is
 * saved under the opener's id and name; the dialog then returns success and closes. A number held
 * by another template of the same model only shows a tip.
 */
package kd.epm.eb.formplugin.erp.receive.template;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ErpTemplateModifyFormPluginTest {
    /**
     * Sets tempnumber to the given value, then clicks btnok. T2 belongs to another template of
     * model 9101, so a taken number can be tried.
     */
    private static String run(String number) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.receive.template.ErpTemplateModifyFormPlugin',"
                + "'formId':'eb_erp_tempmodify','parentFormId':'eb_erp_template',"
                + "'params':{'modelId':9101,'templateId':9111,'templateName':'Old','templateNumber':'T1'},"
                + "'data':{'eb_templateentity':[{'id':9111,'model':9101,'number':'T1','name':'Old'},"
                + "{'id':9112,'model':9101,'number':'T2','name':'Other'}]},"
                + "'actions':[{'set':['tempnumber','" + number + "']},{'click':'btnok'}]}");
    }

    @Test
    public void savesTheNewNumberWithTheOpenersNameAndReturnsSuccess() throws Exception {
        String out = run("T3");
        assertTrue(out, out.contains("returned: success\nclosed\n"));
        assertTrue(out, out.contains("saved: eb_templateentity {number=T3, name=Old, model=9101, id=9111}"));
    }

    @Test
    public void aNumberTakenInTheModelSavesNothing() throws Exception {
        String out = run("T2");
        // The tip names the taken number, and nothing is saved, returned or closed.
        assertTrue(out, out.contains("tip: 模板编码“T2”已存在。"));
        assertFalse(out, out.contains("saved:"));
        assertFalse(out, out.contains("returned:"));
        assertFalse(out, out.contains("closed"));
    }

    @Test
    public void keepingItsOwnNumberSaves() throws Exception {
        String out = run("T1");
        assertTrue(out, out.contains("saved: eb_templateentity {number=T1, name=Old, model=9101, id=9111}"));
    }
}
