/*
 * Tests the preview page of a fixed template. A group action is refused with a tip, while saving
 * the preview asks the client spread for its JSON and stores that JSON with the template id as an
 * export record.
 */
package kd.epm.eb.formplugin.template.templateview;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;

public class FixTemplatePreviewTest {
    @Test
    public void savesTheAdjustedPreviewForExportButGroupsOnlyASavedTemplate() throws Exception {
        FixTemplateModel template = new FixTemplateModel();
        template.setModelId(9401L);
        BgTemplate base = new BgTemplate();
        base.setId(9405L);
        base.setModelID(9401L);
        base.setDatasetID(0L);
        // Type 4 with dataset 0 is set here. The two eb_templateentity rows carry templatetype 4
        // and templatestatus B, and 9405 is also passed as templateid.
        base.setTemplatetype(4);
        String json = TemplateModelJSONUtil.toJSONString(template).replace("\\", "\\\\").replace("\"", "\\\"");
        // The action order matters: group first, then save preview, then the spread callback
        // answering the getSpreadJson request.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.templateview.FixTemplatePreview','formId':'eb_templatepreview',"
                + "'params':{'KEY_MODEL_ID':9401,'TemplateModel':\"" + json + "\",'bgtemplate_info':'" + ObjectSerialUtil.toByteSerialized(base) + "','templateid':9405,'spreadserial':'{}','saveSpreadJson':'false'},"
                + "'data':{'epm_model':[{'id':9401,'number':'M94','name':'M94'}],"
                + "'eb_templateentity':[{'id':9405,'model':9401,'number':'T1','templatetype':'4','templatestatus':'B'},{'id':9406,'model':9401,'number':'T2','templatetype':'4','templatestatus':'B'}]},"
                + "'actions':[{'itemClick':['toolbarap','btn_setgroup']},{'itemClick':['toolbarap','btn_savepreview']},{'spreadCallback':['savePreviewData',{'data':'{\\'sheets\\':1}'}]}]}");
        // spreadserial '{}' is loaded into the client spread without recalculation when the page
        // opens.
        assertTrue(out, out.contains("client action: template_spread.rebuildSpreadDoNotRecalculateAfterLoad[{}]"));
        // The group tip comes directly before the save message, which shows the group click
        // stopped without any other output.
        assertTrue(out, out.contains("tip: 模板未保存，请退出预览后保存或发布模板后再操作。\nsuccess: 保存成功。"));
        assertTrue(out, out.contains("client action: template_spread.getSpreadJson[savePreviewData]"));
        // The callback's JSON text is saved as spreadserial together with template 9405 and a
        // creation time.
        assertTrue(out, out.contains("saved: eb_exportinfo {id=") && out.contains("template=9405, spreadserial={\"sheets\":1}, createtime="));
    }
}
