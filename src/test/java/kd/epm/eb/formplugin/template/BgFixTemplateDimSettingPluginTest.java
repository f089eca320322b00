/*
 * Drives the dimension setting form of a fixed template and checks the template it returns to the
 * parent. run builds a new template over a five-dimension dataset, sets its metric to Qty through
 * a member selection callback and confirms. Without a Version root member, confirming fails with a
 * tip. edit opens a saved template after the model gained the Project dimension. Whether the
 * template is handed down as a template or as a template catalog decides whether Project gets its
 * root member or its none member.
 */
package kd.epm.eb.formplugin.template;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;

public class BgFixTemplateDimSettingPluginTest {
    /** The dimension setting of a new template, its metric set to Qty; with a relation, one that allows Money only. */
    static String run(boolean versionRoot, boolean related) throws Exception {
        BgTemplate base = new BgTemplate();
        base.setId(0L);
        base.setModelID(6501L);
        base.setDatasetID(6502L);
        base.setNumber("FT1");
        base.setTemplatetype(4);
        base.setBizModel(0L);
        if (related) {
            base.setIsDimRelation("1");
            base.setDimRelations(Collections.singletonList(6590L));
        }
        // Each entry lists a dimension's number, its member model and its name. Dimension ids run
        // from 6511 in this order, so Version is 6514 and Metric is 6515, the ids the member
        // records below refer to.
        String[][] dims = {{"Entity", "epm_entitymembertree", "组织"}, {"Account", "epm_accountmembertree", "科目"}, {"BudgetPeriod", "epm_periodmembertree", "期间"},
                {"Version", "epm_versionmembertree", "版本"}, {"Metric", "epm_metricmembertree", "度量"}};
        StringBuilder dimensions = new StringBuilder();
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < dims.length; i++) {
            // dseq follows the array order from 1 to 5. The output keys seen in the tests join a
            // member model with this number, as in epm_versionmembertree4.
            dimensions.append(i > 0 ? "," : "").append("{'id':" + (6511 + i) + ",'model':6501,'number':'" + dims[i][0] + "','name':'" + dims[i][2]
                    + "','membermodel':'" + dims[i][1] + "','dseq':" + (i + 1) + "}");
            // The dataset lists every dimension, so every one of them is offered on the form.
            entries.append(i > 0 ? "," : "").append("{'datasetdim':{'id':" + (6511 + i) + ",'number':'" + dims[i][0] + "'}}");
        }
        // The closed action returns the Qty member (6524) for the selection whose id joins the
        // metric member model with Metric's dseq 5. The confirm operation is mapped to donothing,
        // so only the plug-in's handling of it runs. The container controls stand for the view,
        // page and rank panels among which the dimensions are placed.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.BgFixTemplateDimSettingPlugin','formId':'eb_fixtemplatedimsetting','parentFormId':'eb_fixtemplate',"
                + "'params':{'KEY_MODEL_ID':6501,'bgtemplate_info':'" + ObjectSerialUtil.toByteSerialized(base) + "'},"
                + "'data':{'epm_model':[{'id':6501,'number':'M65','name':'M65'}],'eb_dataset':[{'id':6502,'model':6501,'number':'DS','entryentity':[" + entries + "]}],"
                + "'epm_dimension':[" + dimensions + "],"
                + "'epm_versionmembertree':[" + (versionRoot ? "{'id':6521,'model':6501,'dimension':6514,'number':'Version','name':'版本'}" : "") + "],"
                + "'epm_metricmembertree':[{'id':6522,'model':6501,'dimension':6515,'number':'Metric','name':'度量'},{'id':6523,'model':6501,'dimension':6515,'number':'Money','name':'金额','parent':6522},"
                + "{'id':6524,'model':6501,'dimension':6515,'number':'Qty','name':'数量','parent':6522}],"
                + "'epm_dimensionrelation':[{'id':6590,'model':6501,'entryentity':[{'dimension':6515}]}],'epm_dimmemberrelation':[{'id':6591,'relationid':6590,'dimension1':6523}]},"
                + "'operations':{'confirm':'donothing'},'controls':{'viewpanel':'kd.bos.form.container.Container','pagepanel':'kd.bos.form.container.Container','rankpanel':'kd.bos.form.container.Container'},"
                + "'actions':[{'closed':{'actionId':'epm_metricmembertree5s','rows':[{'memberid':6524,'scope':10,'number':'Qty','name':'数量','pid':6522,'viewid':''}]}},{'operate':'confirm'}]}");
    }

    @Test
    public void theDimensionsGoBackToTheTemplateByTheirPanelsOnceEachPageDimensionHasAMember() throws Exception {
        // With the Version root present, Version can take its root with all descendants, and
        // Metric takes the Qty chosen in the callback.
        String out = run(true, false);
        assertTrue(out, out.contains("epm_versionmembertree4=版本的所有下级") && out.contains("epm_metricmembertree5s=数量"));
        // The output is cut from "returned: " onward and its escaped quotes are restored, so the
        // checks below read plain JSON.
        String template = out.substring(out.indexOf("returned: ")).replace("\\\"", "\"");
        // Account and BudgetPeriod become the row and column dimensions.
        assertTrue(template, template.contains("\"rowcolDims\":[\"Account\",\"BudgetPeriod\"]"));
        // Version is returned as the members list holding root 6521 with scope 40.
        assertTrue(template, template.contains("\"number\":\"Version\",\"propertyEntries\":[]},\"members\":[{\"@type\":\"kd.epm.eb.spread.template.dimension.DefaultDimMember\",\"id\":6521,\"name\":\"版本\",\"number\":\"Version\",\"propertyValueEntries\":[],\"scope\":40}]"));
        // Metric is returned as a single member, the Qty (6524) chosen in the callback.
        assertTrue(template, template.contains("\"number\":\"Metric\",\"propertyEntries\":[]},\"member\":{\"@type\":\"kd.epm.eb.spread.template.dimension.DefaultDimMember\",\"id\":6524,\"name\":\"数量\",\"number\":\"Qty\""));
        // The parent template is marked as edited.
        assertTrue(out, out.contains("parent eb_fixtemplate cached: edit = 1"));
        String unset = run(false, false);
        // Without a Version member, confirming shows the page member tip and returns no template.
        assertTrue(unset, unset.contains("tip: 请选择页面维成员。"));
        assertFalse(unset, unset.contains("returned: "));
    }

    /**
     * Builds a viewpoint entry with one member. The dimension string serves as both of the
     * dimension's text arguments, and the member string as both of the member's.
     */
    private static DefaultViewPointDimensionEntry viewpoint(long dimensionId, String dimension, long memberId, String member) {
        DefaultViewPointDimensionEntry entry = new DefaultViewPointDimensionEntry();
        entry.setDimension(new DefaultDimension(dimensionId, dimension, dimension, 1));
        entry.setMember(new DefaultDimMember(memberId, member, member, 10));
        return entry;
    }

    /** A saved template (6503) opened after the model got the dimension Project; the relations handed down (eb_mainsubmodel_rele). */
    private static String edit(String relations) throws Exception {
        // The base has the saved id 6503, which the relation records refer to through reledataid.
        BgTemplate base = new BgTemplate();
        base.setId(6503L);
        base.setModelID(6501L);
        base.setDatasetID(6502L);
        base.setNumber("FT1");
        base.setTemplatetype(4);
        base.setBizModel(0L);
        FixTemplateModel template = new FixTemplateModel();
        template.setModelId(6501L);
        // The saved template predates Project: it names Account and BudgetPeriod as row and column
        // dimensions and fixes Entity, Version and Metric=Qty as viewpoints.
        template.setRowcolDims(Arrays.asList("Account", "BudgetPeriod"));
        template.setViewpointmembentry(Arrays.asList(viewpoint(6511L, "Entity", 6520L, "Entity"), viewpoint(6514L, "Version", 6521L, "Version"),
                viewpoint(6515L, "Metric", 6524L, "Qty")));
        // Uses the same escaping order as the sequence test: backslashes first, then quotes.
        String json = TemplateModelJSONUtil.toJSONString(template).replace("\\", "\\\\").replace("\"", "\\\"");
        // Project is the sixth dimension, so it gets id 6516 and dseq 6, which gives the output
        // key epm_userdefinedmembertree6s.
        String[][] dims = {{"Entity", "epm_entitymembertree"}, {"Account", "epm_accountmembertree"}, {"BudgetPeriod", "epm_periodmembertree"},
                {"Version", "epm_versionmembertree"}, {"Metric", "epm_metricmembertree"}, {"Project", "epm_userdefinedmembertree"}};
        StringBuilder dimensions = new StringBuilder();
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < dims.length; i++) {
            // The short number is the first two letters of the number in upper case: Project gives
            // PR, the prefix of its none member PRNone.
            dimensions.append(i > 0 ? "," : "").append("{'id':" + (6511 + i) + ",'model':6501,'number':'" + dims[i][0] + "','name':'" + dims[i][0]
                    + "','shortnumber':'" + dims[i][0].substring(0, 2).toUpperCase() + "','membermodel':'" + dims[i][1] + "','dseq':" + (i + 1) + "}");
            entries.append(i > 0 ? "," : "").append("{'datasetdim':{'id':" + (6511 + i) + ",'number':'" + dims[i][0] + "'}}");
        }
        // Only confirm is performed, so any member shown for Project comes from the plug-in's own
        // choice.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.BgFixTemplateDimSettingPlugin','formId':'eb_fixtemplatedimsetting','parentFormId':'eb_fixtemplate',"
                + "'params':{'KEY_MODEL_ID':6501,'bgtemplate_info':'" + ObjectSerialUtil.toByteSerialized(base) + "','TemplateModel':\"" + json + "\"},"
                + "'data':{'epm_model':[{'id':6501,'number':'M65','name':'M65'}],'eb_dataset':[{'id':6502,'model':6501,'number':'DS','entryentity':[" + entries + "]}],"
                + "'epm_dimension':[" + dimensions + "],'eb_mainsubmodel_rele':[" + relations + "],"
                + "'epm_entitymembertree':[{'id':6520,'model':6501,'dimension':6511,'number':'Entity','name':'组织'}],"
                + "'epm_versionmembertree':[{'id':6521,'model':6501,'dimension':6514,'number':'Version','name':'版本'}],"
                + "'epm_metricmembertree':[{'id':6522,'model':6501,'dimension':6515,'number':'Metric','name':'度量'},{'id':6524,'model':6501,'dimension':6515,'number':'Qty','name':'数量','parent':6522}],"
                + "'epm_userdefinedmembertree':[{'id':6525,'model':6501,'dimension':6516,'number':'Project','name':'项目'},{'id':6526,'model':6501,'dimension':6516,'number':'PRNone','name':'无','parent':6525}]},"
                + "'operations':{'confirm':'donothing'},'controls':{'viewpanel':'kd.bos.form.container.Container','pagepanel':'kd.bos.form.container.Container','rankpanel':'kd.bos.form.container.Container'},"
                + "'actions':[{'operate':'confirm'}]}");
    }

    @Test
    public void aDimensionNewToAHandedDownTemplateTakesItsRootElseItsNoneMember() throws Exception {
        // Under a relation of type template that points to template 6503, Project gets its root
        // 项目.
        String out = edit("{'id':6596,'reledataid':6503,'reletype':'template'}");
        // The second check finds the same member inside the returned template JSON, where the
        // quotes are still escaped.
        assertTrue(out, out.contains("epm_userdefinedmembertree6s=项目") && out.contains("\\\"name\\\":\\\"项目\\\",\\\"number\\\":\\\"Project\\\""));
        // Under a relation of type templatecatalog, Project gets its none member PRNone, named 无.
        String own = edit("{'id':6596,'reledataid':6503,'reletype':'templatecatalog'}");
        assertTrue(own, own.contains("epm_userdefinedmembertree6s=无") && own.contains("\\\"name\\\":\\\"无\\\",\\\"number\\\":\\\"PRNone\\\""));
    }
}
