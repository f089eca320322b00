/*
 * Runs ReportRuleCaseExecPlugin on the report rule case form, with a report template whose page
 * member is E2, row is Account Total and column is Metric Amount. It checks that only rules
 * writing those cells run, and only over E2. The data come from RuleCaseData moved to ids 9818x,
 * plus a rule R2 that writes E1's total. The template model goes in as escaped JSON and the
 * BgTemplate as a byte-serialized string, both pointing at model 98180, data set 98182 and
 * business model 98181.
 */
package kd.epm.eb.formplugin.ruleexec.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Test;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.ruleexec.RuleCaseData;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;

public class ReportRuleExecCommandTest {
    /** A row or column area of one member. */
    private static RowColPartition partition(String dim, String member) {
        // Wraps a single member in a single dimension entry, and that entry is the partition's
        // only one.
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(new DefaultDimension(1L, dim, dim, 1));
        entry.addOneMember(new DefaultDimMember(1L, member, member, 10));
        RowColPartition partition = new RowColPartition();
        partition.addOneRowColDimensionEntry(entry);
        return partition;
    }

    /** The rule case model as a model of its own (model, data set and rules are kept in the process's caches): R1 sets the total of any organisation, R2 E1's. */
    private static String input() {
        // Left-side prefix shared by R1's form and the new R2, whose left side is narrowed to
        // Entity.E1 by replacing "Total]".
        String rule = "'formulastring':'[Metric.Amount,Account.Total] = ";
        // Replacing 9817 with 9818 moves the model to 98180, the business model to 98181 and the
        // data set to 98182, including the delete and fact inserts, so only this model's facts are
        // reset. R2 is placed first in the eb_bizruleset array.
        return RuleCaseData.input("").replace("9817", "9818")
                .replace("'eb_bizruleset':[", "'eb_bizruleset':[{'id':1703,'number':'R2','model':98180,'bizctrlrangeid':98181,'status':'1',"
                        + rule.replace("Total]", "Total,Entity.E1]") + "[Metric.Amount,Account.Price]'},");
    }

    @Test
    public void runsTheRulesThatWriteTheReportsCellsOnlyOverItsOrganisation() throws Exception {
        DefaultTemplateModel template = new DefaultTemplateModel();
        template.setModelId(98180L);
        DefaultPageDimensionEntry page = new DefaultPageDimensionEntry();
        page.setDimension(new DefaultDimension(83L, "Entity", "Entity", 1));
        // 834 is the tree id RuleCaseData gives E2: dimension 83 followed by its position 4. It
        // matches the entityId parameter.
        page.addOneMember(new DefaultDimMember(834L, "E2", "E2", 10));
        template.addPagemembentry(page);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        partitions.setRowPartition(Collections.singletonList(partition("Account", "Total")));
        partitions.setColPartition(Collections.singletonList(partition("Metric", "Amount")));
        template.setPartitionSetting(partitions);
        BgTemplate base = new BgTemplate();
        base.setId(98189L);
        base.setModelID(98180L);
        base.setDatasetID(98182L);
        base.setBizModel(98181L);
        base.setVirtualModeSwitch(false);
        // Double quotes become \" so the JSON can sit inside the single-quoted TemplateModel
        // parameter.
        String json = TemplateModelJSONUtil.toJSONString(template).replace("\"", "\\\"");
        // The forms entry attaches DynamicReportProcess to the report form as well as the plugin.
        String out = Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.ruleexec.ReportRuleCaseExecPlugin','formId':'eb_reportruleexeccase',"
                + "'billFormId':'eb_ruleexeccaselog','forms':{'eb_reportruleexeccase':['kd.epm.eb.formplugin.report.reportview.DynamicReportProcess']},"
                + "'params':{'modelId':98180,'bizModelId':98181,'entityId':834,'template':'T1 收入','KEY_MODEL_ID':98180,'TemplateModel':'" + json + "','bgtemplate_info':'" + ObjectSerialUtil.toByteSerialized(base) + "'},"
                + input() + ",'actions':[{'itemClick':['toolbarap','execute']}]}");
        // Worked: only E2's total is written, 2 * 4 = 8. E1's stays empty because R2, the rule for
        // E1's total, does not run.
        assertEquals(0, new BigDecimal(8).compareTo((BigDecimal) RuleCaseData.figure(98180L, "E2", "Total")));
        assertNull(RuleCaseData.figure(98180L, "E1", "Total"));
        // R1 is logged with execseq 1 and status 4, and no R2 entry appears at all.
        assertTrue(out, out.contains("bizrule=R1, execseq=1, status=4,") && !out.contains("bizrule=R2"));
        assertTrue(out, out.contains("规则：R1的执行范围：{Account=[Total], Entity=[E2], Metric=[Amount]}。"));
        // The log row is of type 1 and names the template T1 收入, where the list's case runs log
        // type 2.
        assertTrue(out, out.matches("(?s).*rows: \\[\\{.*template=T1 收入, .*type=1, status=4, progress=100%, .*log=执行成功}].*"));
    }
}
