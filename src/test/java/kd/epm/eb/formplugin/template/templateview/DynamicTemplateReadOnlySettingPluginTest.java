/*
 * Checks DynamicTemplateReadOnlySettingPlugin, which sets read-only members per row partition.
 * open builds an otherwise empty fixed template model (model 9601, template 9609) and maps part R1
 * to the given dimension conditions, passing that map base64-serialised as partDimMemMap. The
 * parent cache holds the model, the row part keys R1 and R2, and any extra cache text. The form's
 * data provides account and budget-period trees plus a stored record for R1. The first test picks
 * members and decodes the returned list; the second preloads saved settings and checks they are
 * shown again.
 */
package kd.epm.eb.formplugin.template.templateview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.template.pojo.TemplateRowColReadOnlySettingPojo;
import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.FixTemplateModel;

public class DynamicTemplateReadOnlySettingPluginTest {
    /** The read-only setting of the rows of model 9601's template 9609 (part R1 of the members given), with what the parent keeps. */
    private static String open(Map<String, List<MemberCondition>> dims, String cache, String actions) throws Exception {
        // The model carries only its model id and the base id 9609 that the stored part record
        // names as its template.
        FixTemplateModel template = new FixTemplateModel();
        template.setModelId(9601L);
        BgTemplate base = new BgTemplate();
        base.setId(9609L);
        template.setTemplateBaseInfo(base);
        String json = TemplateModelJSONUtil.toJSONString(template).replace("\\", "\\\\").replace("\"", "\\\"");
        Map<String, Map<String, List<MemberCondition>>> parts = new LinkedHashMap<>();
        // Only R1 gets dimension conditions; R2 exists solely as a key in all_row_part_keys.
        parts.put("R1", dims);
        // `cache` is spliced into parentCache after the last entry, so a non-empty value must
        // start with a comma, as the second test's does.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.template.templateview.DynamicTemplateReadOnlySettingPlugin',"
                + "'formId':'eb_rowcolreadonly','parentFormId':'eb_dynamictemplate','parentCache':{'TemplateModel':\"" + json + "\","
                + "'all_row_part_keys':'[\\'R1\\',\\'R2\\']'" + cache + "},'params':{'isRow':true,'partDimMemMap':'" + SerializationUtils.serializeToBase64(parts) + "'},"
                + "'controls':{'tabap':'kd.bos.form.container.Tab','entity':'kd.bos.form.control.EntryGrid'},"
                + "'entries':{'entity':['dim','member']},'fields':{'eb_rowcolreadonly':{'dim':'ref:epm_dimension'}},"
                + "'data':{'epm_model':[{'id':9601,'number':'M96'}],'epm_dimension':[{'id':9602,'model':9601,'number':'Account','name':'科目',"
                + "'membermodel':'epm_accountmembertree'},{'id':9603,'model':9601,'number':'Entity','name':'组织','membermodel':'epm_entitymembertree'},"
                + "{'id':9610,'model':9601,'number':'BudgetPeriod','name':'期间','membermodel':'epm_bperiodmembertree'}],"
                + "'epm_accountmembertree':[{'id':9604,'model':9601,'dimension':9602,'number':'A','name':'全部科目','parent':0},"
                + "{'id':9605,'model':9601,'dimension':9602,'number':'A1','name':'收入','parent':9604},"
                + "{'id':9606,'model':9601,'dimension':9602,'number':'A2','name':'成本','parent':9604}],"
                + "'epm_bperiodmembertree':[{'id':9611,'model':9601,'dimension':9610,'number':'FY2027','name':'2027年','parent':0},"
                + "{'id':9612,'model':9601,'dimension':9610,'number':'Q1','name':'一季度','parent':9611},{'id':9613,'model':9601,'dimension':9610,'number':'Q2','name':'二季度','parent':9611}],"
                + "'eb_templatepart':[{'id':9607,'model':9601,'template':9609,'parttype':'ROW','number':'R1','name':'收入区'}]},'actions':[" + actions + "]}");
    }

    @Test
    public void setsTheReadOnlyMembersOfARowPartByDimension() throws Exception {
        Map<String, List<MemberCondition>> dims = new LinkedHashMap<>();
        dims.put("Account", Collections.singletonList(new MemberCondition("A", "全部科目", "A", "10")));
        dims.put("Entity", Collections.singletonList(new MemberCondition("E1", "总部", "E1", "10")));
        // Selects tab R1 and grid row 0, opens the member picker, closes it with A1 and A2, then
        // confirms.
        String out = open(dims, "", "{'tabSelect':['tabap','R1']},{'selectRows':['entity',[0]]},{'click':'member'},"
                + "{'closed':{'actionId':'member','selected':[{'id':9605,'number':'A1','name':'收入','viewid':0},{'id':9606,'number':'A2','name':'成本','viewid':0}]}},"
                + "{'click':'btnok'}");
        // Both keys become tabs: R1 takes its stored name, and R2, which has no stored record,
        // shows 行区.
        assertTrue(out, out.contains("items=[{id=R1, type=tabpage, name=收入区, items=[]}, {id=R2, type=tabpage, name=行区, items=[]}]"));
        assertTrue(out, out.contains("entity=[{dim={") && out.contains("member=收入;成本}"));
        // The returned value is a base64 list of settings running to the end of the line.
        int at = out.indexOf("returned: ") + "returned: ".length();
        List<TemplateRowColReadOnlySettingPojo> set = SerializationUtils.deSerializeFromBase64(out.substring(at, out.indexOf('\n', at)));
        assertEquals(1, set.size());
        assertEquals("R1", set.get(0).getPartNumber());
        List<MemberCondition> readOnly = set.get(0).getReadOnlyInfoMap().get("Account");
        // The result is one setting for R1 whose Account read-only members are A1 then A2, in the
        // order picked.
        assertEquals(Arrays.asList("A1", "A2"), Arrays.asList(readOnly.get(0).getNumber(), readOnly.get(1).getNumber()));
    }

    @Test
    public void reopensReadOnlyMembersThatThePartsRangeHolds() throws Exception {
        // the part's rows: FY2027 and all below it (range 50); Q1 and Q2 were set read-only
        TemplateRowColReadOnlySettingPojo set = new TemplateRowColReadOnlySettingPojo();
        // The saved setting names model 9601, part R1 and the row flag, the same as the dialog
        // being opened.
        set.setModelId(9601L);
        set.setPartNumber("R1");
        set.setIsRow(true);
        set.setReadOnlyInfoMap(Collections.singletonMap("BudgetPeriod", Arrays.asList(new MemberCondition("Q1", "一季度", "Q1", "10"),
                new MemberCondition("Q2", "二季度", "Q2", "10"))));
        // The part's BudgetPeriod condition is FY2027 with range 50, and the saved list goes to
        // the parent cache under readonly_member_map.
        String out = open(Collections.singletonMap("BudgetPeriod", Collections.singletonList(new MemberCondition("FY2027", "2027年", "FY2027", "50"))),
                ",'readonly_member_map':'" + SerializationUtils.serializeToBase64(new java.util.ArrayList<>(Collections.singletonList(set))) + "'",
                "{'tabSelect':['tabap','R1']}");
        // Q1 and Q2, both children of FY2027 (9611) in the tree, reappear in R1's grid.
        assertTrue(out, out.contains("member=一季度;二季度}"));
    }
}
