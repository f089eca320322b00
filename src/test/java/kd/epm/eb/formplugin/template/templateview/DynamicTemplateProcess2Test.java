/*
 * Checks saving in the dynamic template designer DynamicTemplateProcess2. params builds the
 * designer's parameters: the template model as escaped JSON and the BgTemplate base info
 * byte-serialised. designer appends the model's records, controls and field definitions. save
 * replays the save button followed by the spread callbacks that report row heights, column widths
 * and the model. params and designer are package-visible because the style tests reuse them to
 * open the same designer.
 */
package kd.epm.eb.formplugin.template.templateview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;

public class DynamicTemplateProcess2Test {
    /**
     * Builds a partition with one entry for dimension `dim`. The dimension and every member get id
     * 1, and each member's number doubles as its name. No row or column number is set.
     */
    private static RowColPartition partition(String dim, String... members) {
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(new DefaultDimension(1L, dim, dim, 1));
        for (String member : members) {
            entry.addOneMember(new DefaultDimMember(1L, member, member, 10));
        }
        RowColPartition partition = new RowColPartition();
        partition.addOneRowColDimensionEntry(entry);
        return partition;
    }

    @Test
    public void aTemplateIsSavedWithItsSizesAndMemberQuotesOnceItIsParted() throws Exception {
        // Without partitions the save is refused with a tip, and no eb_templateentity is saved.
        String unparted = save(false);
        assertTrue(unparted, unparted.contains("tip: 请进行分区设置。"));
        assertFalse(unparted, unparted.contains("saved: eb_templateentity"));
        String out = save(true);
        assertTrue(out, out.contains("success: 保存成功。"));
        // The parted save succeeds without any style-change message and stores the base info's
        // name, number, model, data unit, dataset, catalog and type along with the default style.
        assertFalse(out, out.contains("样式已改变"));
        assertTrue(out, out.contains("name=动态表, number=DT1, model=6301, dataunit=1, dataset=6302, templateCatalog=6303,")
                && out.contains("templatetype=1,") && out.contains("templatestylenumber=default, tempversion=V2}"));
        // Each map must close right after its first entry. Of the callbacks' row 0 at 30 and row 1
        // at 20, only 0→30 is kept; of column 0 at 120 and column 1 at 0, only 0→120 is kept.
        assertTrue(out, out.contains("\"colWidths\":{\"@type\":\"java.util.LinkedHashMap\",\"0\":120}")
                && out.contains("\"rowHeigths\":{\"@type\":\"java.util.LinkedHashMap\",\"0\":30}"));
        // The parts' member numbers must be resolved against designer's trees: Account 6312
        // (dataset 6302, resource 2) with A1 as 6324 and A2 as 6325, and Version 6313 with V1 as
        // 6326.
        for (String member : new String[] {"dimension=6312, dataset=6302, resource=2", "memberid=6324,", "memberid=6325,", "dimension=6313,", "memberid=6326,"}) {
            assertTrue(member, out.contains(member));
        }
    }

    @Test
    public void theTemplatesMemberQuotesNameTheTemplate() throws Exception {
        String out = save(true);
        // Every member quote carries the template's number DT1 and name, and none has a null quote
        // number.
        assertTrue(out, out.contains("quotenumber=DT1, quotename=动态表") && !out.contains("quotenumber=null"));
    }

    /**
     * The callbacks follow the save click in this order: row heights, column widths, then
     * saveTemplateModel. Passing id 0 makes it a new template.
     */
    private static String save(boolean parted) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess2','formId':'eb_dynamictemplate2',"
                + "'params':" + designer(params(parted, 0L))
                + ",'actions':[{'itemClick':['toolbarap','btn_save']},{'spreadCallback':['cacheRowHeight',{'infos':[{'r':0,'h':30},{'r':1,'h':20}]}]},"
                + "{'spreadCallback':['cacheColumnsWidth',{'infos':[{'c':0,'w':120},{'c':1,'w':0}]}]},{'spreadCallback':['saveTemplateModel',{}]}]}");
    }

    /** The designer's parameters: a new template DT1 of model 6301, parted (rows A1, A2, column V1) or not. */
    static String params(boolean parted, long id) throws Exception {
        DefaultTemplateModel template = new DefaultTemplateModel();
        template.setModelId(6301L);
        // An unparted template gets no partition setting at all, which is the case the first save
        // must refuse.
        if (parted) {
            DefaultPartitionSetting partitions = new DefaultPartitionSetting();
            partitions.setRowPartition(Collections.singletonList(partition("Account", "A1", "A2")));
            partitions.setColPartition(Collections.singletonList(partition("Version", "V1")));
            partitions.setPartitionInfo(new PartitionInfo("A1", null));
            template.setPartitionSetting(partitions);
        }
        BgTemplate base = new BgTemplate();
        base.setId(id);
        base.setModelID(6301L);
        base.setDatasetID(6302L);
        base.setNumber("DT1");
        base.setName("动态表");
        base.setCatalog(6303L);
        base.setTemplatetype(1);
        base.setDataunit("1");
        String json = TemplateModelJSONUtil.toJSONString(template).replace("\\", "\\\\").replace("\"", "\\\"");
        // The base info travels as ObjectSerialUtil's byte-serialised text in single quotes, and
        // KEY_MODEL_ID repeats model 6301.
        return "{'KEY_MODEL_ID':6301,'TemplateModel':\"" + json + "\",'bgtemplate_info':'" + ObjectSerialUtil.toByteSerialized(base) + "'}";
    }

    /**
     * The designer's parameters, then its model's records (its default style scheme: rows left-aligned and bold, cells at the
     * bottom), its layout and its fields (the style panel's buttons, each the radio button of its option).
     */
    static String designer(String params) {
        // Declares 27 radio fields, one per area and button, each bound to the button name minus
        // its first five characters. For example, row_font_b→b, col_hori_left→left and
        // cel_vert_below→below.
        StringBuilder buttons = new StringBuilder();
        for (String part : new String[] {"row", "col", "cel"}) {
            for (String button : "font_b,font_i,font_u,hori_left,hori_mid,hori_right,vert_top,vert_mid,vert_below".split(",")) {
                buttons.append(",'").append(part).append('_').append(button).append("':'radio:").append(button.substring(5)).append('\'');
            }
        }
        // The placeholders are, in order, the horizontal and vertical alignment, an extra
        // alignAndFontPojo property and a trailing property. The quotes are written as \' so they
        // survive inside the single-quoted json values.
        String style = "{\\'alignAndFontPojo\\':{\\'fontSizeInteger\\':12,\\'horizontalString\\':\\'%s\\',\\'verticalString\\':\\'%s\\'%s}%s}";
        // Dataset 6302 lists dimensions 6311 to 6314. Account members A1 and A2 sit under 6322,
        // and V1 sits under 6323. The default scheme 6304 sets rows to left/mid, bold,
        // showNameString 0; columns to mid/mid, showNameString 0; and cells to left/below.
        return params + ",'data':{'epm_model':[{'id':6301,'number':'M91','name':'M91'}],'eb_dataset':[{'id':6302,'model':6301,'number':'DS','entryentity':[{'datasetdim':{'id':6311}},{'datasetdim':{'id':6312}},{'datasetdim':{'id':6313}},{'datasetdim':{'id':6314}}]}],"
                + "'eb_templatecatalog':[{'id':6303,'model':6301,'number':'C','name':'C'}],"
                + "'epm_dimension':[{'id':6311,'model':6301,'number':'Entity','name':'组织','membermodel':'epm_entitymembertree','dseq':1},"
                + "{'id':6312,'model':6301,'number':'Account','name':'科目','membermodel':'epm_accountmembertree','dseq':2},"
                + "{'id':6313,'model':6301,'number':'Version','name':'版本','membermodel':'epm_versionmembertree','dseq':3},"
                + "{'id':6314,'model':6301,'number':'Metric','name':'度量','membermodel':'epm_metricmembertree','dseq':4}],"
                + "'epm_entitymembertree':[{'id':6321,'model':6301,'dimension':6311,'number':'Entity','name':'组织'}],"
                + "'epm_accountmembertree':[{'id':6322,'model':6301,'dimension':6312,'number':'Account','name':'科目'},"
                + "{'id':6324,'model':6301,'dimension':6312,'number':'A1','name':'收入','parent':6322},{'id':6325,'model':6301,'dimension':6312,'number':'A2','name':'成本','parent':6322}],"
                + "'epm_versionmembertree':[{'id':6323,'model':6301,'dimension':6313,'number':'Version','name':'版本'},{'id':6326,'model':6301,'dimension':6313,'number':'V1','name':'预算','parent':6323}],"
                + "'epm_metricmembertree':[{'id':6327,'model':6301,'dimension':6314,'number':'Metric','name':'度量'}],"
                + "'eb_templatestyle':[{'id':6304,'number':'default','name':'default','model':6301,'isdefault':true,"
                + "'rowjson':'" + String.format(style, "left", "mid", ",\\'fontStyleStringSet\\':[\\'b\\']", ",\\'showNameString\\':\\'0\\'")
                + "','coljson':'" + String.format(style, "mid", "mid", "", ",\\'showNameString\\':\\'0\\'") + "','celjson':'" + String.format(style, "left", "below", "", "") + "'}]},"
                + "'controls':{'firstgrid':'kd.bos.form.field.TextEdit','vectorap':'kd.bos.form.control.Button','rowtabap':'kd.bos.form.container.Tab',"
                + "'coltabap':'kd.bos.form.container.Tab','template_tab':'kd.bos.form.container.Tab','rowdimpanel':'kd.bos.form.container.Container',"
                + "'coldimpanel':'kd.bos.form.container.Container','pagedimpanel':'kd.bos.form.container.Container',"
                + "'splitcontainerap':'kd.bos.form.control.SplitContainer','splitcontainerap_below':'kd.bos.form.control.SplitContainer'},"
                + "'fields':{'eb_dynamictemplate2':{'template_dataset':'ref:eb_dataset','style_scheme':'ref:eb_templatestyle',"
                + "'template_dimrelation_info':'refs:epm_dimensionrelation'" + buttons + "}}";
    }
}
