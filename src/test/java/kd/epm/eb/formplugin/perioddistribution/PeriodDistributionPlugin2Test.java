/*
 * Drives the period distribution form through Jobs.run and checks both what it refuses and the
 * values it writes back to its parent report. Jobs.run takes a job string in single-quoted JSON
 * style naming the plugin, its params, a parent form, the control and entry layout, field types,
 * seeded data rows and a scripted list of user actions, and returns a text log that the assertions
 * search. Two quarter items, for accounts A1 and A2, go to the form as a Base64-serialized
 * PeriodDisOpenPojo. The parent report gets a template with Entity as page dimension, Account
 * members as rows and BudgetPeriod members as columns, which fixes where the written cells land.
 */
package kd.epm.eb.formplugin.perioddistribution;

import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisLeafPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisNotLeafPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisOpenPojo;
import kd.epm.eb.common.pojo.MemberPojo;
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

public class PeriodDistributionPlugin2Test {
    /**
     * Builds a row or column partition that holds one dimension entry with the given member
     * numbers. Every dimension and member gets id 1 and reuses its number as its name, so only the
     * numbers tell members apart.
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

    /**
     * Builds the non-leaf item for quarter Q1 of entity E1 and the given account, carrying one
     * point and a starting value. It also gets three leaf months M1, M2 and M3 with no values. The
     * LinkedHashMap keeps the dimension order Entity, Account, BudgetPeriod as inserted.
     */
    private static PeriodDisNotLeafPojo quarter(String account, String point, long value) {
        PeriodDisNotLeafPojo quarter = new PeriodDisNotLeafPojo();
        Map<String, String> members = new LinkedHashMap<>();
        members.put("Entity", "E1");
        members.put("Account", account);
        members.put("BudgetPeriod", "Q1");
        quarter.setDimensionMemberNumberStringMap(members);
        quarter.setPointStringList(Collections.singletonList(point));
        quarter.setBudgetPeriodMemberPojo(new MemberPojo().setMemberNumberString("Q1"));
        quarter.setValueBigDecimal(BigDecimal.valueOf(value));
        List<PeriodDisLeafPojo> months = new ArrayList<>();
        for (String month : new String[] {"M1", "M2", "M3"}) {
            PeriodDisLeafPojo leaf = new PeriodDisLeafPojo();
            leaf.setBudgetPeriodMemberPojo(new MemberPojo().setMemberNumberString(month));
            months.add(leaf);
        }
        quarter.setPeriodDisLeafPojoList(months);
        return quarter;
    }

    @Test
    public void spreadsAQuarterOverItsMonthsAndWritesThemBackToTheReport() throws Exception {
        PeriodDisOpenPojo open = new PeriodDisOpenPojo();
        open.setProcessIdLong(9309L);
        open.setModelIdLong(9301L);
        // The list order sets the form's row indexes: index 0 is A1 (point B2) and index 1 is A2
        // (point B3), which the set actions below address. Both start at 0.
        open.setPeriodDisNotLeafPojoList(Arrays.asList(quarter("A1", "B2", 0), quarter("A2", "B3", 0)));
        DefaultTemplateModel template = new DefaultTemplateModel();
        template.setModelId(9301L);
        DefaultPageDimensionEntry page = new DefaultPageDimensionEntry();
        page.setDimension(new DefaultDimension(9302L, "Entity", "Entity", 1));
        page.addOneMember(new DefaultDimMember(9305L, "E1", "E1", 10));
        template.addPagemembentry(page);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        // Rows A1 then A2 and columns Q1, M1, M2, M3 give the grid the expected ECell[row,col]
        // values refer to: row 1 is A1, row 2 is A2, column 1 is Q1 and columns 2 to 4 are the
        // months.
        partitions.setRowPartition(Collections.singletonList(partition("Account", "A1", "A2")));
        partitions.setColPartition(Collections.singletonList(partition("BudgetPeriod", "Q1", "M1", "M2", "M3")));
        template.setPartitionSetting(partitions);
        BgTemplate base = new BgTemplate();
        base.setId(9308L);
        base.setModelID(9301L);
        base.setDatasetID(0L);
        // The template JSON keeps its double quotes, so they are escaped to stay intact inside the
        // single-quoted value of the job string.
        String json = TemplateModelJSONUtil.toJSONString(template).replace("\"", "\\\"");
        // Action trace: set A1's quarter to 100, then try to close, which is refused while changes
        // are not written back. Next set A2's quarter to 50, switch it to distribution by rate and
        // set month row 1 to 10, then press OK, which fails because the months sum to 60, not 50.
        // Setting month row 0 to 40 makes the months 40 + 10 + 0 = 50, so the second OK is
        // accepted and writes back.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.perioddistribution.PeriodDistributionPlugin2','formId':'eb_perioddistribution',"
                + "'params':{'kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisOpenPojo':'" + SerializationUtils.serializeToBase64(open) + "'},"
                + "'parentFormId':'eb_report_dynamic','parentParams':{'KEY_MODEL_ID':9301,'TemplateModel':'" + json + "',"
                + "'bgtemplate_info':'" + ObjectSerialUtil.toByteSerialized(base) + "'},"
                + "'forms':{'eb_report_dynamic':['kd.epm.eb.formplugin.report.reportview.DynamicReportProcess']},"
                + "'controls':{'entryentity':'kd.bos.form.control.EntryGrid','entryentity_detail':'kd.bos.form.control.EntryGrid','labelap':'kd.bos.form.control.Label'},"
                + "'entries':{'entryentity':['id','celllocation','dimensioninformation','budgetperiod','fillinthedata','distributiontype','unit','scale'],"
                + "'entryentity_detail':['id_detail','budgetperiod_detail','originvalue','fillinthedata_detail','rate']},"
                + "'fields':{'eb_perioddistribution':{'distributiontype':'combo:average=平均分配,rate=按比例分配','fillinthedata':'decimal','fillinthedata_detail':'decimal','rate':'decimal','originvalue':'decimal'}},"
                + "'data':{'epm_model':[{'id':9301,'number':'M93','name':'M93'}],"
                + "'epm_dimension':[{'id':9302,'model':9301,'number':'Entity','name':'组织','membermodel':'epm_entitymembertree'},"
                + "{'id':9303,'model':9301,'number':'Account','name':'科目','membermodel':'epm_accountmembertree'},"
                + "{'id':9304,'model':9301,'number':'BudgetPeriod','name':'期间','membermodel':'epm_periodmembertree'}],"
                + "'epm_entitymembertree':[{'id':9305,'model':9301,'dimension':9302,'number':'E1','name':'总部'}],"
                + "'epm_accountmembertree':[{'id':9306,'model':9301,'dimension':9303,'number':'A1','name':'收入'},{'id':9307,'model':9301,'dimension':9303,'number':'A2','name':'成本'}],"
                + "'epm_periodmembertree':[{'id':9310,'model':9301,'dimension':9304,'number':'Q1','name':'一季度'},"
                + "{'id':9311,'model':9301,'dimension':9304,'number':'M1','name':'1月','parent':9310},"
                + "{'id':9312,'model':9301,'dimension':9304,'number':'M2','name':'2月','parent':9310},"
                + "{'id':9313,'model':9301,'dimension':9304,'number':'M3','name':'3月','parent':9310}]},"
                + "'actions':[{'set':['fillinthedata','100',0]},{'click':'btnclose'},{'set':['fillinthedata','50',1]},{'set':['distributiontype','rate',1]},"
                + "{'set':['fillinthedata_detail','10',1]},{'click':'btnok'},{'set':['fillinthedata_detail','40',0]},{'click':'btnok'}]}");
        // Both refusals must appear next to each other and in this order: the close attempt first,
        // then the failed sum check.
        assertTrue(out, out.contains("error: 期间分布相关操作数据还未返填报表，请选择“确定”返填数据，或选择“取消”放弃返填。\n"
                + "error: 结果值之和为60 ，必须为50，请检查。"));
        // Only the first updateCellValue2 line sent to the parent is examined. If no such line
        // exists, indexOf gives -1 and substring throws before any assertion runs.
        int at = out.indexOf("parent eb_report_dynamic: client action: report.updateCellValue2[[");
        String written = out.substring(at, out.indexOf('\n', at));
        // A1's 100 is split evenly as 33.3333 + 33.3333 + 33.3334, with the last month taking the
        // rounding rest so the total stays exactly 100. A2 keeps its rate split of 40, 10 and 0,
        // which sums to its quarter value of 50.
        for (String cell : new String[] {"ECell[1,1]=100", "ECell[1,2]=33.3333", "ECell[1,3]=33.3333", "ECell[1,4]=33.3334",
                "ECell[2,1]=50", "ECell[2,2]=40", "ECell[2,3]=10", "ECell[2,4]=0"}) {
            assertTrue(out, written.contains(cell));
        }
    }
}
