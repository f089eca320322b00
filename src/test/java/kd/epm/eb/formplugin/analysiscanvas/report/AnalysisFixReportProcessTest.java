package kd.epm.eb.formplugin.analysiscanvas.report;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.report.reportview.FixReportProcessTest;

public class AnalysisFixReportProcessTest {
    /**
     * The canvas report page (its report item 802 on the template 99410000005 of the given type and data), the organisation
     * taken from the canvas filter (Entity = org), the cube's figures of the accounts A1, A2 for E1 and E2.
     */
    static String canvas(int templateType, String templateData, String org) throws Exception {
        String q = "\\\\\\\"";
        String item = "{\\\"id\\\":\\\"802\\\",\\\"type\\\":\\\"report\\\",\\\"model\\\":\\\"{" + q + "model" + q + ":" + q + "99410000000" + q + ","
                + q + "tempId" + q + ":" + q + "99410000005" + q + "," + q + "dims" + q + ":[{" + q + "dim" + q + ":" + q + "Entity" + q + "," + q + "s" + q
                + ":false," + q + "mems" + q + ":[]}]}\\\"}";
        String fact = "'merge into t_eb_olapfact key (fmodelid, fdatasetid, fmemberkey) values (99410000000, 0, \\u0027Account=%s|Entity=%s|Version=V1\\u0027, %d, null)'";
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasReportPlugin','formId':'eb_analysiscanvas_report',"
                + "'params':{'item':'" + item + "','filterDim':{'Entity':'" + org + "'},'calcType':'QUERY','boxId':901,'designMode':'false'},"
                + "'data':{'epm_model':[{'id':99410000000,'number':'M1','name':'M1'}],'epm_dimension':[{'id':1,'model':99410000000,'number':'Entity','name':'组织','dseq':1}],"
                + "'epm_entitymembertree':[{'id':11,'model':99410000000,'dimension':1,'number':'E1','name':'华东','isleaf':true,'dseq':1},"
                + "{'id':12,'model':99410000000,'dimension':1,'number':'E2','name':'华西','isleaf':true,'dseq':2}],"
                + "'eb_templateentity':[{'id':99410000005,'model':99410000000,'number':'T1','name':'费用表','templatetype':" + templateType + ",'dataset':0,"
                + "'data':'" + templateData + "'}]},"
                + "'sql':['create table if not exists t_eb_olapfact (fmodelid bigint not null, fdatasetid bigint not null, fmemberkey varchar(4000) not null, "
                + "fvalue decimal(38,10), ftext varchar(4000), primary key (fmodelid, fdatasetid, fmemberkey))'," + String.format(fact, "A1", "E1", 100) + ","
                + String.format(fact, "A2", "E1", 250) + "," + String.format(fact, "A1", "E2", 7) + "," + String.format(fact, "A2", "E2", 9) + "]}");
    }

    @Test
    public void theCanvasShowsTheFixedTemplatesAreaWithTheFiguresOfTheFilteredOrganisation() throws Exception {
        // a fixed template (type 4): the canvas report page works on it with an AnalysisFixReportProcess
        String template = FixReportProcessTest.template(99410000000L, null, "A1", "A2");
        String out = canvas(4, template, "E2");
        assertTrue(out, out.contains("spreadap.updateCellValue[[{r=1, c=1, v=7}, {r=2, c=1, v=9}]]"));
        assertTrue(out, out.contains("spreadap.addContextMenuItems[viewComputeProcess, 计算过程"));
        // an organisation the model does not have: the template's own (E1) stays
        out = canvas(4, template, "E9");
        assertTrue(out, out.contains("spreadap.updateCellValue[[{r=1, c=1, v=100}, {r=2, c=1, v=250}]]"));
    }
}
