package kd.epm.eb.formplugin.report.reportview;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;

import org.junit.Test;

import kd.bos.launcher.Launcher;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;

public class DynamicReportProcessTest {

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
    public void theReportShowsItsRowsAndTheCubeFiguresOfItsCells() throws Exception {
        DefaultTemplateModel template = new DefaultTemplateModel();
        template.setModelId(99300000000L);
        DefaultPageDimensionEntry page = new DefaultPageDimensionEntry();
        page.setDimension(new DefaultDimension(2L, "Entity", "Entity", 1));
        page.addOneMember(new DefaultDimMember(3L, "E1", "E1", 10));
        template.addPagemembentry(page);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        partitions.setRowPartition(Collections.singletonList(partition("Account", "A1", "A2")));
        partitions.setColPartition(Collections.singletonList(partition("Version", "V1")));
        template.setPartitionSetting(partitions);
        BgTemplate base = new BgTemplate();
        base.setId(99300000005L);
        base.setModelID(99300000000L);
        base.setDatasetID(0L);
        base.setBizModel(99300000006L);
        base.setVirtualModeSwitch(false);
        String json = TemplateModelJSONUtil.toJSONString(template).replace("\"", "\\\"");
        String fact = "'merge into t_eb_olapfact key (fmodelid, fdatasetid, fmemberkey) values (99300000000, 0, \\u0027Account=%s|Entity=E1|Version=V1\\u0027, %d, null)'";
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.report.reportview.DynamicReportProcess','formId':'eb_report_dynamic',"
                + "'params':{'KEY_MODEL_ID':99300000000,'TemplateModel':'" + json + "','bgtemplate_info':'" + ObjectSerialUtil.toByteSerialized(base) + "'},"
                + "'data':{'epm_model':[{'id':99300000000,'number':'M1','name':'M1'}]},"
                + "'sql':[" + CUBE + ","
                + String.format(fact, "A1", 100) + "," + String.format(fact, "A2", 200) + "],"
                + "'controls':{'report':'kd.bos.form.spread.Spread','statusbar':'kd.bos.form.control.Label'},'actions':[{'spreadEvent':['report','updateCellValue',[{'r':1,'c':1,'v':12345678900}]]},{'itemClick':['toolbarap','btn_unit2']}]}");
        assertTrue(out, out.contains("report.updateCellValue[[{r=0, c=1, v=V1}, {r=1, c=0, v=A1}, {r=2, c=0, v=A2}]]"));
        assertTrue(out, out.contains("report.updateCellValue[[{r=1, c=1, v=100}, {r=2, c=1, v=200}]]"));
        // a whole number typed into a cell (past the int range) is rescaled as the figures are: in hundreds
        assertTrue(out, out.contains("report.updateCellValue[[{r=1, c=1, v=123456789}, {r=2, c=1, v=2}]]"));
    }

    static final String CUBE = "'create table if not exists t_eb_olapfact (fmodelid bigint not null, fdatasetid bigint not null, "
            + "fmemberkey varchar(4000) not null, fvalue decimal(38,10), ftext varchar(4000), primary key (fmodelid, fdatasetid, fmemberkey))'";

    /** The report's params: the template (its rows A1 of Account, its column V1 of Version) and its base info. */
    static String params(DefaultTemplateModel template) throws Exception {
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        partitions.setRowPartition(Collections.singletonList(partition("Account", "A1")));
        partitions.setColPartition(Collections.singletonList(partition("Version", "V1")));
        template.setPartitionSetting(partitions);
        BgTemplate base = new BgTemplate();
        base.setId(99300000005L);
        base.setModelID(99300000000L);
        base.setDatasetID(0L);
        base.setVirtualModeSwitch(false);
        String json = TemplateModelJSONUtil.toJSONString(template).replace("\"", "\\\"");
        return "'params':{'KEY_MODEL_ID':99300000000,'TemplateModel':'" + json + "','bgtemplate_info':'" + ObjectSerialUtil.toByteSerialized(base) + "'}";
    }

    @Test
    public void thePageOffersAndShowsOnlyTheOrganisationsTheUserMayRead() throws Exception {
        // user 2 may read E2 only, organisations being under permission control: the page shows E2's figures, not E1's
        DefaultTemplateModel template = new DefaultTemplateModel();
        template.setModelId(99300000000L);
        DefaultPageDimensionEntry page = new DefaultPageDimensionEntry();
        page.setDimension(new DefaultDimension(2L, "Entity", "Entity", 1));
        page.addOneMember(new DefaultDimMember(3L, "E1", "E1", 10));
        page.addOneMember(new DefaultDimMember(4L, "E2", "E2", 10));
        template.addPagemembentry(page);
        String fact = "'merge into t_eb_olapfact key (fmodelid, fdatasetid, fmemberkey) values (99300000000, 0, \\u0027Account=A1|Entity=%s|Version=V1\\u0027, %d, null)'";
        String member = "{'id':%d,'model':99300000000,'dimension':9931,'number':'%s','name':'%2$s','isleaf':true}";
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.report.reportview.DynamicReportProcess','formId':'eb_report_dynamic','user':2,"
                + params(template) + ","
                + "'fields':{'eb_permcontroldim':{'dimension':'ref:epm_dimension'}},'data':{'epm_model':[{'id':99300000000,'number':'M1','name':'M1'}],"
                + "'epm_dimension':[{'id':9931,'model':99300000000,'number':'Entity','membermodel':'epm_entitymembertree'}],"
                + "'epm_entitymembertree':[" + String.format(member, 9932, "E1") + "," + String.format(member, 9933, "E2") + "],"
                + "'eb_permcontroldim':[{'id':1,'model':99300000000,'dimension':9931}],'eb_dimmembperm':[{'id':1,'model':99300000000,'bizmodel':0,'user':2,"
                + "'rowkey':1,'dimension':'Entity','member':9933,'ismember':true,'view':0,'permval':1}]},"
                + "'sql':[" + CUBE + ","
                + String.format(fact, "E1", 100) + "," + String.format(fact, "E2", 200) + "],'controls':{'report':'kd.bos.form.spread.Spread'}}");
        assertTrue(out, out.contains("report.updateCellValue[[{r=1, c=1, v=200}]]"));
    }

    @Test
    public void aTextTypedIntoACellOfAMoneyMetricIsRefusedAndNotSaved() throws Exception {
        DefaultTemplateModel template = new DefaultTemplateModel();
        template.setModelId(99300000000L);
        for (String[] member : new String[][] {{"Entity", "E1"}, {"Metric", "Money"}}) {
            DefaultPageDimensionEntry page = new DefaultPageDimensionEntry();
            page.setDimension(new DefaultDimension(2L, member[0], member[0], 1));
            page.addOneMember(new DefaultDimMember(3L, member[1], member[1], 10));
            template.addPagemembentry(page);
        }
        String dims = "{'id':9934,'number':'Metric','name':'Metric','model':99300000000,'membermodel':'epm_metricmembertree','dseq':1},"
                + "{'id':9936,'number':'Account','model':99300000000},{'id':9937,'number':'Entity','model':99300000000},{'id':9938,'number':'Version','model':99300000000}";
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.report.reportview.DynamicReportProcess','formId':'eb_report_dynamic',"
                + params(template) + ","
                + "'data':{'epm_model':[{'id':99300000000,'number':'M1','name':'M1'}],'epm_dimension':[" + dims + "],"
                + "'epm_metricmembertree':[{'id':9935,'number':'Money','name':'Money','model':99300000000,'dimension':9934,'datatype':'1'}]},"
                + "'sql':[" + CUBE + ","
                + "'merge into t_eb_olapfact key (fmodelid, fdatasetid, fmemberkey) values (99300000000, 0, \\u0027Account=A1|Entity=E1|Metric=Money|Version=V1\\u0027, 100, null)'],"
                + "'controls':{'report':'kd.bos.form.spread.Spread','statusbar':'kd.bos.form.control.Label'},"
                + "'actions':[{'spreadEvent':['report','updateCellValue',[{'r':1,'c':1,'v':'abc'}]]},{'itemClick':['toolbarap','btn_save']}]}");
        // the report's check refuses the text: the cell keeps its figure, and the save writes the figure, not the text
        assertTrue(out, out.contains("tip: 请输入数值。") && out.contains("success: 保存成功。"));
        try (Connection db = DriverManager.getConnection(Launcher.DB_URL); ResultSet rows = db.createStatement()
                .executeQuery("select fvalue, ftext from t_eb_olapfact where fmodelid = 99300000000 and fmemberkey = 'Account=A1|Entity=E1|Metric=Money|Version=V1'")) {
            assertTrue(rows.next() && rows.getBigDecimal(1).intValue() == 100 && rows.getString(2) == null);
        }
    }
}
