/*
 * Tests the form that edits a report query's display settings. A template with the page dimensions
 * Entity (E1) and Version (V1), each with one member, and Account as a row/column dimension goes
 * in as JSON. It is passed together with a metric display map and a saved query setting. The
 * actions tick defemptydisplay and btn_hideemptyall and then click btn_confirm. The test checks
 * the dimension rows shown, the setting returned, and the display-type combo. It then reruns the
 * form with a different saved display type.
 */
package kd.epm.eb.formplugin.report.query;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;

public class ReportQueryShowSettingPluginTest {
    @Test
    public void singleMemberPagesAreHiddenAndTheSettingGoesBackWithTheSavedMemberDisplay() throws Exception {
        DefaultTemplateModel template = new DefaultTemplateModel();
        template.setModelId(94100000000L);
        DefaultPageDimensionEntry entity = new DefaultPageDimensionEntry();
        entity.setDimension(new DefaultDimension(94100000001L, "组织", "Entity", 1));
        entity.addOneMember(new DefaultDimMember(94100000011L, "总部", "E1", 0));
        DefaultPageDimensionEntry version = new DefaultPageDimensionEntry();
        version.setDimension(new DefaultDimension(94100000002L, "版本", "Version", 2));
        version.addOneMember(new DefaultDimMember(94100000021L, "预算版", "V1", 0));
        template.setPagemembentry(new ArrayList<>(Arrays.asList(entity, version)));
        template.setRowcolDims(new ArrayList<>(Arrays.asList("Account")));
        // Double quotes become escaped single quotes so that the template JSON can sit inside a
        // single-quoted value of the job input.
        String json = TemplateModelJSONUtil.toJSONString(template).replace("\"", "\\'");
        // The saved setting hides Account ('0'), hides empty rows ('1') and keeps empty columns
        // ('0'). The member tables give each page member a name so that its default value can be
        // shown.
        String input = "{'kind':'form','plugin':'kd.epm.eb.formplugin.report.query.ReportQueryShowSettingPlugin','formId':'eb_reportqueryshowsetting',"
                + "'params':{'model':94100000000,'TemplateModel':'" + json + "','metricdisplay':'{\\'M1\\':2,\\'M2\\':4}',"
                + "'querysetting':'{\\'memberShowType\\':\\'show_dimnumber\\',\\'dimVisible\\':{\\'Account\\':\\'0\\'},\\'hideEmptyDataRow\\':\\'1\\',\\'hideEmptyDatCol\\':\\'0\\'}'},"
                + "'controls':{'membershowtype':'kd.bos.form.field.ComboEdit'},"
                + "'entries':{'dimentryentity':['number','name','hide','defvalue'],'metricentryentity':['bd_metric','decimalnum']},"
                + "'fields':{'eb_reportqueryshowsetting':{'bd_metric':'ref:epm_metricmembertree'}},"
                + "'data':{'epm_model':[{'id':94100000000,'number':'RQ','name':'RQ'}],"
                + "'epm_dimension':[{'id':94100000001,'model':94100000000,'number':'Entity','name':'组织','dseq':1,'membermodel':'epm_entitymembertree'},"
                + "{'id':94100000002,'model':94100000000,'number':'Version','name':'版本','dseq':2,'membermodel':'epm_versionmembertree'},"
                + "{'id':94100000003,'model':94100000000,'number':'Account','name':'科目','dseq':3,'membermodel':'epm_accountmembertree'}],"
                + "'epm_entitymembertree':[{'id':94100000011,'model':94100000000,'dimension':94100000001,'number':'E1','name':'总部'}],"
                + "'epm_versionmembertree':[{'id':94100000021,'model':94100000000,'dimension':94100000002,'number':'V1','name':'预算版'}],"
                + "'epm_metricmembertree':[{'id':94100000031,'model':94100000000,'number':'M1','name':'金额'},"
                + "{'id':94100000032,'model':94100000000,'number':'M2','name':'单价'}]},"
                + "'actions':[{'set':['defemptydisplay','btn_hideemptyall']},{'click':'btn_confirm'}]}";
        String out = Jobs.run(input);
        // Version and Account are marked hidden while Entity is not. Only the page dimensions
        // carry a default value, namely the name of their one member.
        assertTrue(out, out.contains("dimentryentity=[{number=Entity, name=组织, defvalue=总部}, {number=Version, name=版本, hide=true, defvalue=预算版}, {number=Account, name=科目, hide=true}]"));
        // hideEmptyDatCol comes back "1" although it was saved as "0", after btn_hideemptyall was
        // ticked. metricDisplay comes back as passed in, and Entity is visible ("1") while Version
        // is not ("0").
        assertTrue(out, out.contains("returned: {\"memberShowType\":\"show_dimnumber\",\"metricDisplay\":{\"M1\":2,\"M2\":4},\"dataUnit\":null,"
                + "\"hideEmptyDataRow\":\"1\",\"hideEmptyDatCol\":\"1\",\"dimVisible\":{\"Entity\":\"1\",\"Version\":\"0\",\"Account\":\"0\"}}"));
        // the display types as the reports read them; a saved long number, which the model does not show, falls back to names
        assertTrue(out, out.contains("membershowtype.items = [show_dimname 名称, btn_showsimname 简称, show_dimnumber 编码, show_dimnamenumber 名称+编码,"
                + " show_dimnumbername 编码+名称, btn_showsimnamenum 简称+编码, btn_shownumsimname 编码+简称]"));
        // show_dimnumber occurs only in the saved query setting, so this rerun changes just the
        // saved member display type.
        out = Jobs.run(input.replace("show_dimnumber", "btn_showlongnumber"));
        assertTrue(out, out.contains("returned: {\"memberShowType\":\"show_dimname\","));
    }
}
