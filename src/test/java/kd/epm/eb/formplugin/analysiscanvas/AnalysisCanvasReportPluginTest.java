package kd.epm.eb.formplugin.analysiscanvas;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;

public class AnalysisCanvasReportPluginTest {
    static RowColPartition partition(String dim, String... members) {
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
    public void theCanvasReportShowsItsTemplatesRowsWithTheFiguresOfTheCanvasOrganisation() throws Exception {
        DefaultTemplateModel template = new DefaultTemplateModel();
        template.setModelId(99400000000L);
        DefaultPageDimensionEntry page = new DefaultPageDimensionEntry();
        page.setDimension(new DefaultDimension(2L, "Entity", "Entity", 1));
        page.addOneMember(new DefaultDimMember(3L, "E1", "E1", 10));
        template.addPagemembentry(page);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        partitions.setRowPartition(Collections.singletonList(partition("Account", "A1", "A2")));
        partitions.setColPartition(Collections.singletonList(partition("Version", "V1")));
        template.setPartitionSetting(partitions);
        String json = TemplateModelJSONUtil.toJSONString(template).replace("\"", "\\\"");
        String item = "{\\\"id\\\":\\\"801\\\",\\\"type\\\":\\\"report\\\",\\\"model\\\":\\\"{\\\\\\\"model\\\\\\\":\\\\\\\"99400000000\\\\\\\",\\\\\\\"tempId\\\\\\\":\\\\\\\"99400000005\\\\\\\","
                + "\\\\\\\"dims\\\\\\\":[{\\\\\\\"dim\\\\\\\":\\\\\\\"Entity\\\\\\\",\\\\\\\"s\\\\\\\":true,\\\\\\\"mems\\\\\\\":[{\\\\\\\"num\\\\\\\":\\\\\\\"E1\\\\\\\"}]}]}\\\"}";
        String fact = "'merge into t_eb_olapfact key (fmodelid, fdatasetid, fmemberkey) values (99400000000, 0, \\u0027Account=%s|Entity=E1|Version=V1\\u0027, %d, null)'";
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasReportPlugin','formId':'eb_analysiscanvas_report',"
                + "'params':{'item':'" + item + "','filterDim':{'Entity':'E1'},'calcType':'QUERY','boxId':901,'designMode':'false'},"
                + "'data':{'epm_model':[{'id':99400000000,'number':'M1','name':'M1'}],'epm_dimension':[{'id':1,'model':99400000000,'number':'Entity','name':'组织','dseq':1}],"
                + "'epm_entitymembertree':[{'id':11,'model':99400000000,'dimension':1,'number':'E1','name':'华东','isleaf':true,'dseq':1}],"
                + "'eb_templateentity':[{'id':99400000005,'model':99400000000,'number':'T1','name':'收入','templatetype':1,'dataset':0,'data':'" + json + "'}]},"
                + "'sql':['create table if not exists t_eb_olapfact (fmodelid bigint not null, fdatasetid bigint not null, fmemberkey varchar(4000) not null, "
                + "fvalue decimal(38,10), ftext varchar(4000), primary key (fmodelid, fdatasetid, fmemberkey))',"
                + String.format(fact, "A1", 100) + "," + String.format(fact, "A2", 200) + "]}");
        assertTrue(out, out.contains("spreadap.updateCellValue[[{r=0, c=1, v=V1}, {r=1, c=0, v=A1}, {r=2, c=0, v=A2}]]"));
        assertTrue(out, out.contains("spreadap.updateCellValue[[{r=1, c=1, v=100}, {r=2, c=1, v=200}]]"));
        assertTrue(out, out.contains("spreadap.addContextMenuItems[viewComputeProcess, 计算过程"));
    }
}
