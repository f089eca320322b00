/*
 * Tests saving a new fixed template. Clicking save asks the client spread for its JSON, and the
 * spread callback stores the template with that JSON. A number already used in the same model
 * blocks the save with a tip.
 */
package kd.epm.eb.formplugin.template.templateview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;

public class FixTemplateProcessTest {
    /**
     * The new template always has number FT1, and storedNumber sets the number of an existing
     * template 7604, so passing FT1 creates a clash.
     */
    private static String save(String storedNumber) throws Exception {
        FixTemplateModel template = new FixTemplateModel();
        template.setModelId(7601L);
        BgTemplate base = new BgTemplate();
        // Id 0 marks the template as not yet saved, so a new eb_templateentity row is written.
        base.setId(0L);
        base.setModelID(7601L);
        base.setDatasetID(7602L);
        base.setNumber("FT1");
        base.setName("固定表");
        base.setCatalog(7603L);
        base.setTemplatetype(4);
        base.setDataunit("1");
        String json = TemplateModelJSONUtil.toJSONString(template).replace("\\", "\\\\").replace("\"", "\\\"");
        // Saving takes two steps: btn_save requests the spread JSON, and the saveSpreadJson
        // callback then delivers it for storage.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.templateview.FixTemplateProcess','formId':'eb_fixtemplate',"
                + "'params':{'KEY_MODEL_ID':7601,'TemplateModel':\"" + json + "\",'bgtemplate_info':'" + ObjectSerialUtil.toByteSerialized(base) + "'},"
                + "'data':{'epm_model':[{'id':7601,'number':'M92','name':'M92'}],'eb_dataset':[{'id':7602,'model':7601,'number':'DS'}],"
                + "'eb_templatecatalog':[{'id':7603,'model':7601,'number':'C','name':'C'}],"
                + "'eb_templateentity':[{'id':7604,'model':7601,'number':'" + storedNumber + "'},{'id':7605,'model':7601,'number':'FT9'}]},"
                + "'actions':[{'itemClick':['toolbarap','btn_save']},{'spreadCallback':['saveSpreadJson',{'data':'{\\'sheets\\':{\\'Sheet1\\':{\\'name\\':\\'Sheet1\\'}}}'}]}]}");
    }

    @Test
    public void aNewFixedTemplateIsSavedWithItsSpreadUnlessItsNumberIsTaken() throws Exception {
        String out = save("FT0");
        assertTrue(out, out.contains("client action: template_spread.getSpreadJson[saveSpreadJson]"));
        assertTrue(out, out.contains("success: 保存成功。"));
        // The stored row takes name, number, data unit, dataset and catalog from the BgTemplate,
        // with the callback JSON as spreadserial and templatestatus 2.
        assertTrue(out, out.contains("name=固定表, number=FT1, model=7601, dataunit=1, dataset=7602, templateCatalog=7603,")
                && out.contains("templatetype=4,") && out.contains("spreadserial={\"sheets\":{\"Sheet1\":{\"name\":\"Sheet1\"}}}, templatestatus=2}"));
        // The existing FT1 clashes, so the tip is shown and no template row is saved.
        String taken = save("FT1");
        assertTrue(taken, taken.contains("tip: 同一体系下已经存在编码为FT1的模板。"));
        assertFalse(taken, taken.contains("saved: eb_templateentity"));
    }
}
