package kd.epm.eb.formplugin.report.reportview;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;

public class ReportAnalysisPluginTest {
    /**
     * The report analysis of a report's cell (A1 of E1, version V1) shows the figures of E1's organisations, one a
     * row; hiding the empty rows hides the organisation without a figure.
     */
    @Test
    public void analysesTheChosenCellByTheChildrenOfItsOrganisation() throws Exception {
        DefaultTemplateModel template = new DefaultTemplateModel();
        template.setModelId(99310000000L);
        DefaultPageDimensionEntry page = new DefaultPageDimensionEntry();
        page.setDimension(new DefaultDimension(2L, "Entity", "Entity", 1));
        page.addOneMember(new DefaultDimMember(3L, "E1", "E1", 10));
        template.addPagemembentry(page);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        partitions.setRowPartition(Collections.singletonList(DynamicReportProcessTest.partition("Account", "A1", "A2")));
        partitions.setColPartition(Collections.singletonList(DynamicReportProcessTest.partition("Version", "V1")));
        partitions.setPartitionInfo(new PartitionInfo());
        template.setPartitionSetting(partitions);
        BgTemplate base = new BgTemplate();
        base.setId(99310000005L);
        base.setModelID(99310000000L);
        base.setDatasetID(0L);
        base.setBizModel(99310000006L);
        base.setVirtualModeSwitch(false);
        String json = TemplateModelJSONUtil.toJSONString(template).replace("\"", "\\\"");
        String fact = "'merge into t_eb_olapfact key (fmodelid, fdatasetid, fmemberkey) values (99310000000, 0, \\u0027Account=A1|Entity=%s|Version=V1\\u0027, %d, null)'";
        String m = "'model':99310000000,";
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.report.reportview.ReportAnalysisPlugin','formId':'eb_reportanalysis',"
                + "'parentFormId':'eb_report_dynamic','forms':{'eb_report_dynamic':['kd.epm.eb.formplugin.report.reportview.DynamicReportProcess']},"
                + "'parentParams':{'KEY_MODEL_ID':99310000000,'TemplateModel':'" + json + "','bgtemplate_info':'" + ObjectSerialUtil.toByteSerialized(base) + "'},"
                + "'parentCache':{'spread_selector_cache_key':'" + ObjectSerialUtil.toByteSerialized(new SpreadSelector(1, 1, 1, 1)) + "'},"
                + "'controls':{'treeviewap':'kd.bos.form.control.TreeView'},'layout':{'eb_reportanalysis':['treeviewap','report','toolbarap','showorgstatus']},"
                + "'data':{'epm_model':[{'id':99310000000,'number':'M1','name':'M1'}],'epm_dimension':["
                + "{'id':931,'number':'Account','name':'科目'," + m + "'membermodel':'epm_accountmembertree'},"
                + "{'id':932,'number':'Entity','name':'组织'," + m + "'membermodel':'epm_entitymembertree'},"
                + "{'id':933,'number':'Version','name':'版本'," + m + "'membermodel':'epm_versionmembertree'}],"
                + "'epm_accountmembertree':[{'id':9310,'number':'Account','dimension':931," + m + "'parent':0},{'id':9311,'number':'A1','name':'A1','dimension':931," + m + "'parent':9310,'isleaf':true},"
                + "{'id':9312,'number':'A2','name':'A2','dimension':931," + m + "'parent':9310,'isleaf':true}],"
                + "'epm_entitymembertree':[{'id':9320,'number':'Entity','dimension':932," + m + "'parent':0},{'id':9321,'number':'E1','name':'E1','dimension':932," + m + "'parent':9320},"
                + "{'id':9322,'number':'E11','name':'一部','dimension':932," + m + "'parent':9321,'isleaf':true},{'id':9323,'number':'E12','name':'二部','dimension':932," + m + "'parent':9321,'isleaf':true},"
                + "{'id':9324,'number':'E13','name':'三部','dimension':932," + m + "'parent':9321,'isleaf':true}],"
                + "'epm_versionmembertree':[{'id':9330,'number':'Version','dimension':933," + m + "'parent':0},{'id':9331,'number':'V1','name':'V1','dimension':933," + m + "'parent':9330,'isleaf':true}]},"
                + "'sql':['create table if not exists t_eb_olapfact (fmodelid bigint not null, fdatasetid bigint not null, fmemberkey varchar(4000) not null, "
                + "fvalue decimal(38,10), ftext varchar(4000), primary key (fmodelid, fdatasetid, fmemberkey))',"
                + String.format(fact, "E11", 100) + "," + String.format(fact, "E12", 200) + "],'actions':[{'itemClick':['toolbarap','btn_hideemptyrows']}]}");
        assertTrue(out, out.contains("state: treeviewap.nodes = [维度(0L)[Entity(Entity), 科目(Account)]]"));
        assertTrue(out, out.contains("client action: report.updateCellValue[[{r=0, c=1, v=V1}, {r=1, c=0, v=E11}, {r=2, c=0, v=E12}, {r=3, c=0, v=E13}]]"));
        assertTrue(out, out.contains("client action: report.updateCellValue[[{r=1, c=1, v=100}, {r=2, c=1, v=200}, {r=3, c=1, v=null}]]"));
        assertTrue(out, out.contains("client action: report.setRowsVisible[[3], false]"));
    }
}
