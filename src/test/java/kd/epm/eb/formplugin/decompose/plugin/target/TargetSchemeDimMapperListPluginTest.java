/*
 * Opens the target scheme dimension mapping list with a model id and a source business model id,
 * then clicks the toolbar's new button. The test checks that the model field takes the id, and
 * that the mapping form opens in a new main tab with caption and callback set and both ids passed
 * on as parameters.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class TargetSchemeDimMapperListPluginTest {
    @Test
    public void newOpensTheMappingFormForTheModelAndSourceBusinessModel() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeDimMapperListPlugin',"
                + "'formId':'bgm_targetschemedimmapperlist','params':{'KEY_MODEL_ID':54000000001,'KEY_SCR_BUSMODEL_ID':'54001'},"
                + "'controls':{'model':'kd.bos.form.field.BasedataEdit','billlistap':'kd.bos.list.BillList'},"
                + "'data':{'epm_model':[{'id':54000000001,'number':'M54','name':'M54'}]},"
                + "'actions':[{'itemClick':['toolbarap','tblnew']}]}");
        assertTrue(out, out.contains("fields: {model=54000000001}"));
        assertTrue(out, out.contains("opened: bgm_targetschemedimmapper [MainNewTabPage, caption 维度承接映射新增, callback tblnew"));
        // The model id is given as a number and the source business model id as a string; both
        // must reach the opened form's parameters unchanged.
        assertTrue(out, out.contains("{KEY_MODEL_ID=54000000001, KEY_SCR_BUSMODEL_ID=54001}"));
    }
}
