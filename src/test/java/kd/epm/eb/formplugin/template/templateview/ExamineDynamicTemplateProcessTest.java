/*
 * Tests a dynamic template opened to pick members for a check formula rather than to edit the
 * template. open() builds a template with one row partition on Account and one column partition on
 * Version, then opens it under an eb_examineedit parent that sits under eb_examinetemplate, with
 * matching dimensions, members and a default style as data. The first test checks that editing
 * tools are hidden and that partitions get generated names. The second test sends a double-click
 * on a locked cell and checks that the member text lands in the parent's formula control and
 * cache.
 */
package kd.epm.eb.formplugin.template.templateview;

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
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;

public class ExamineDynamicTemplateProcessTest {
    /**
     * Builds a partition holding one dimension entry. Each member uses its number as both number
     * and name, so "A2" names member A2.
     */
    private static RowColPartition partition(String dim, String... members) {
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(new DefaultDimension(1L, dim, dim, 1));
        for (String member : members) {
            entry.addOneMember(new DefaultDimMember(1L, member, member, 10));
        }
        // Each helper call returns its own partition, and the caller wraps it in a singleton list.
        RowColPartition partition = new RowColPartition();
        partition.addOneRowColDimensionEntry(entry);
        return partition;
    }

    @Test
    public void theTemplateOpensForTheCheckFormulaWithItsMenuAndToolbarShut() throws Exception {
        String out = open("");
        // Opening under the check form hides the toolbar, so the template cannot be edited from
        // here.
        assertTrue(out, out.contains("form opened: eb_dynamictemplate") && out.contains("state: toolbarap.visible = false"));
        // The lower split's right panel is hidden and the right template panel is collapsed.
        assertTrue(out, out.contains("state: splitcontainerap_below.right.hidden = true") && out.contains("state: splitpanelap_tem_right.collapse = true"));
        // The spread's font-style toolbar items are locked and the spread toolbar is closed on the
        // client.
        assertTrue(out, out.contains("client action: template_spread.lockToolbarItems[[FONTSTYLE, FONTDECORATION,") && out.contains("client action: template_spread.closeToolbar[]"));
        // The partitions carry no names of their own, so the first row and first column partitions
        // are named and numbered with the suffix 1.
        assertTrue(out, out.contains("name=行区1, number=rowpart1") && out.contains("name=列区1, number=colpart1"));
    }

    @Test
    public void aDoubleClickOnALockedCellHandsItsMembersToTheCheckFormula() throws Exception {
        // Every cell is locked: the web spread's double-click on the cell of A2 (成本) adds its members to the check's formula.
        String out = open("{'customEvent':['template_spread','doubleClickLockedCell','{\\'r\\':2,\\'c\\':1}']}");
        // The text added to the parent's formula is the template name, dimension name and member
        // name joined by "|": 动态表 from the BgTemplate, 科目 for Account, and 成本 for A2.
        assertTrue(out, out.contains("parent eb_examineedit: state: examineformultext.data = {type=addText, key=formult") && out.contains("text=动态表|科目|成本}"));
        // The parent also caches the formula information, beside the text pushed to its control.
        assertTrue(out, out.contains("parent eb_examineedit cached: formulaInfo_cache = "));
    }

    private static String open(String actions) throws Exception {
        DefaultTemplateModel template = new DefaultTemplateModel();
        template.setModelId(6801L);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        // The partition members A1 and A2 exist in epm_accountmembertree under the Account root
        // 6822, and V1 exists under Version 6823.
        partitions.setRowPartition(Collections.singletonList(partition("Account", "A1", "A2")));
        partitions.setColPartition(Collections.singletonList(partition("Version", "V1")));
        partitions.setPartitionInfo(new PartitionInfo("A1", null));
        template.setPartitionSetting(partitions);
        // The row and column dimension ids 6812 and 6813 match the epm_dimension rows, and both
        // are among the dataset's four dimensions.
        template.getAreaRangeEntry().getRowdimensions().add(new DefaultDimension(6812L, "科目", "Account", 2));
        template.getAreaRangeEntry().getColdimensions().add(new DefaultDimension(6813L, "版本", "Version", 3));
        // Each axis gets one header of type Dimension naming the same dimension as its area range.
        template.getAreaRangeEntry().getRowHeaders().add(new HeaderInfo("Dimension", "Account"));
        template.getAreaRangeEntry().getColHeaders().add(new HeaderInfo("Dimension", "Version"));
        BgTemplate base = new BgTemplate();
        // Id 0 is passed as the template id in bgtemplate_info, with model 6801, dataset 6802 and
        // catalog 6803 resolved from the scenario data.
        base.setId(0L);
        base.setModelID(6801L);
        base.setDatasetID(6802L);
        base.setNumber("DT1");
        base.setName("动态表");
        base.setCatalog(6803L);
        base.setTemplatetype(1);
        base.setDataunit("1");
        // Same escaping as elsewhere: backslashes first, then quotes, so the JSON fits inside a
        // double-quoted parameter.
        String json = TemplateModelJSONUtil.toJSONString(template).replace("\\", "\\\\").replace("\"", "\\\"");
        // The two parents are listed nearest first. eb_examineedit gets maindimension 1-Account by
        // default and receives the formula control events. The default style row supplies the row,
        // column and cell formatting JSON.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.templateview.ExamineDynamicTemplateProcess','formId':'eb_dynamictemplate','parentFormId':['eb_examineedit','eb_examinetemplate'],"
                + "'params':{'KEY_MODEL_ID':6801,'TemplateModel':\"" + json + "\",'bgtemplate_info':'" + ObjectSerialUtil.toByteSerialized(base) + "'},"
                + "'data':{'epm_model':[{'id':6801,'number':'M91','name':'M91'}],'eb_dataset':[{'id':6802,'model':6801,'number':'DS','entryentity':[{'datasetdim':{'id':6811}},{'datasetdim':{'id':6812}},{'datasetdim':{'id':6813}},{'datasetdim':{'id':6814}}]}],"
                + "'eb_templatecatalog':[{'id':6803,'model':6801,'number':'C','name':'C'}],"
                + "'epm_dimension':[{'id':6811,'model':6801,'number':'Entity','name':'组织','membermodel':'epm_entitymembertree','dseq':1},"
                + "{'id':6812,'model':6801,'number':'Account','name':'科目','membermodel':'epm_accountmembertree','dseq':2},"
                + "{'id':6813,'model':6801,'number':'Version','name':'版本','membermodel':'epm_versionmembertree','dseq':3},"
                + "{'id':6814,'model':6801,'number':'Metric','name':'度量','membermodel':'epm_metricmembertree','dseq':4}],"
                + "'epm_entitymembertree':[{'id':6821,'model':6801,'dimension':6811,'number':'Entity','name':'组织'}],"
                + "'epm_accountmembertree':[{'id':6822,'model':6801,'dimension':6812,'number':'Account','name':'科目'},"
                + "{'id':6824,'model':6801,'dimension':6812,'number':'A1','name':'收入','parent':6822},{'id':6825,'model':6801,'dimension':6812,'number':'A2','name':'成本','parent':6822}],"
                + "'epm_versionmembertree':[{'id':6823,'model':6801,'dimension':6813,'number':'Version','name':'版本'},{'id':6826,'model':6801,'dimension':6813,'number':'V1','name':'预算','parent':6823}],"
                + "'epm_metricmembertree':[{'id':6827,'model':6801,'dimension':6814,'number':'Metric','name':'度量'}],"
                + "'eb_templatestyle':[{'id':6804,'number':'default','name':'default','model':6801,'isdefault':true,"
                + "'rowjson':'{\\'alignAndFontPojo\\':{\\'fontSizeInteger\\':12,\\'horizontalString\\':\\'mid\\',\\'verticalString\\':\\'mid\\'},\\'showNameString\\':\\'0\\'}','coljson':'{\\'alignAndFontPojo\\':{\\'fontSizeInteger\\':12,\\'horizontalString\\':\\'mid\\',\\'verticalString\\':\\'mid\\'},\\'showNameString\\':\\'0\\'}','celjson':'{\\'alignAndFontPojo\\':{\\'fontSizeInteger\\':12,\\'horizontalString\\':\\'mid\\',\\'verticalString\\':\\'mid\\'}}'}]},"
                + "'controls':{'firstgrid':'kd.bos.form.field.TextEdit','vectorap':'kd.bos.form.control.Button','rowtabap':'kd.bos.form.container.Tab',"
                + "'coltabap':'kd.bos.form.container.Tab','template_tab':'kd.bos.form.container.Tab','rowdimpanel':'kd.bos.form.container.Container',"
                + "'coldimpanel':'kd.bos.form.container.Container','pagedimpanel':'kd.bos.form.container.Container',"
                + "'splitcontainerap':'kd.bos.form.control.SplitContainer','splitcontainerap_below':'kd.bos.form.control.SplitContainer',"
                + "'examineformultext':'kd.bos.ext.form.control.CustomControl'},'defaults':{'eb_examineedit':{'maindimension':'1-Account'}},"
                + "'fields':{'eb_dynamictemplate':{'template_dataset':'ref:eb_dataset','style_scheme':'ref:eb_templatestyle','template_dimrelation_info':'refs:epm_dimensionrelation'}},"
                + "'actions':[" + actions + "]}");
    }
}
