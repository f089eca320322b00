/*
 * Creates a dynamic template in the edit form for model 97329 and saves it three times. Number T1
 * is refused because a stored template of the model already uses it. T3 with dimension relation on
 * but no relation scheme is refused. T3 with relation off returns the serialized template and
 * closes the form.
 */
package kd.epm.eb.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.spread.template.BgTemplate;

public class DynamicTemplateEditTest {
    @Test
    public void aNewDynamicTemplateComesBackAfterItsChecks() throws Exception {
        // The opening pojo as JSON with escaped quotes, carrying version v3 and the DYNAMIC
        // template type.
        String open = "{\\'versionString\\':\\'v3\\',\\'bgTemplateTypeEnumNameString\\':\\'DYNAMIC\\'}";
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.DynamicTemplateEdit','formId':'eb_templateedit',"
                + "'params':{'KEY_MODEL_ID':97329,'kd.epm.eb.common.template.pojo.OpenTemplatePojo':'" + open + "'},"
                + "'fields':{'eb_templateedit':{'model':'ref:epm_model','dataset':'ref:eb_dataset','isrelation':'bool','isreadonly':'bool',"
                + "'floatcalculate':'bool','rptreadonly':'bool','synccalcrule':'bool','virtualmodeswitch':'bool','runrulewhenopen':'bool',"
                + "'runexaminewhenopen':'bool','dimrelationinfo2':'refs:epm_dimensionrelation'}},"
                + "'data':{'epm_model':[{'id':97329,'number':'M97'}],'eb_dataset':[{'id':9711,'number':'DS','model':{'id':97329},'businessmodel':{'id':9721}}],"
                + "'eb_templateentity':[{'id':9731,'model':{'id':97329},'number':'T1'},{'id':9732,'model':{'id':97329},'number':'T2'}]},"
                + "'operations':{'confirm':'donothing'},'controls':{'bar_save':'kd.bos.form.control.Button'},"
                + "'actions':[{'set':['name','利润表']},{'set':['number','T1']},{'set':['dataset',9711]},{'operate':'confirm'},{'click':'bar_save'},"
                + "{'set':['number','T3']},{'set':['isrelation',true]},{'click':'bar_save'},{'set':['isrelation',false]},{'click':'bar_save'}]}");
        assertTrue(out, out.contains("templatetype=1"));
        assertTrue(out, out.contains("error: 同一体系下已经存在编码为“T1”的模板。"));
        assertTrue(out, out.contains("error: 请选择维度成员关系方案。"));
        // Adding 10 skips the ten characters of the returned prefix.
        int at = out.indexOf("returned: ") + 10;
        BgTemplate saved = (BgTemplate) ObjectSerialUtil.deSerializedBytes(out.substring(at, out.indexOf('\n', at)));
        assertEquals(1, saved.getTemplatetype());
        assertEquals("T3", saved.getNumber());
        assertEquals(Long.valueOf(9711L), saved.getDatasetID());
        // No action sets business model 9721; it comes from the seeded dataset 9711, and version
        // v3 comes from the opening pojo.
        assertEquals(Long.valueOf(9721L), saved.getBizModel());
        assertEquals("v3", saved.getTempversionString());
        assertTrue(out, out.contains("closed"));
    }
}
