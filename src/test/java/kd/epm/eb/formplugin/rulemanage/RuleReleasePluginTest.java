/*
 * Opens the rule release form for model 96800 with R1 already listed, over rule tables created and
 * filled by RuleTables.sql. Of the four stored rules, only R2 is draft, unbatched and not already
 * listed: R3 has a batch, and R4 has status 1. The add button must therefore offer R2 alone. After
 * the selector returns R2, row 0 (R1) is removed, leaving R2. A further remove with no row
 * selected only shows a tip.
 */
package kd.epm.eb.formplugin.rulemanage;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RuleReleasePluginTest {
    @Test
    public void offersTheModelsOtherDraftRulesAndRemovesTheChosenRow() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.rulemanage.RuleReleasePlugin','formId':'eb_rule_release','parentFormId':'eb_rulemanage',"
                + "'params':{'kd.epm.eb.common.pojo.RuleReleasePojo':'{\\'modelIdLong\\':96800,\\'businessModelIdLong\\':96810,\\'typeString\\':\\'RULE\\',"
                + "\\'ruleReleaseRowPojoList\\':[{\\'idLong\\':96801,\\'ruleNumberString\\':\\'R1\\',\\'ruleNameString\\':\\'单价\\'}]}'},"
                + "'entries':{'entryentity':['id','originid','rule_number','rule_name','rule_formulashow','origin_rule_formulashow','magnification_times']},"
                + "'controls':{'entryentity':'kd.bos.form.control.EntryGrid'}," + RuleTables.sql(96800, "insert into t_eb_bizruleset (fid, fnumber, fname, fmodel,"
                        + " fbizctrlrangeid, fstatus, frulebatch, fformulashow) values (96801, $$R1$$, $$单价$$, 96800, 96810, $$0$$, 0, $$a$$),"
                        + " (96802, $$R2$$, $$总额$$, 96800, 96810, $$0$$, 0, $$b$$), (96803, $$R3$$, $$批量$$, 96800, 96810, $$0$$, 96809, $$c$$),"
                        + " (96804, $$R4$$, $$已发布$$, 96800, 96810, $$1$$, 0, $$d$$)")
                + ",'actions':[{'itemClick':['toolbarap','btn_add_row']},{'closed':{'actionId':'addRow','returnData':"
                + "'{\\'rowMapList\\':[{\\'fid\\':\\'96802\\',\\'fnumber\\':\\'R2\\'}],\\'outputSelectRowIndexIntegerList\\':[0]}'}},"
                + "{'selectRows':['entryentity',[0]]},{'itemClick':['toolbarap','btn_remove_row']},{'selectRows':['entryentity',[]]},"
                + "{'itemClick':['toolbarap','btn_remove_row']}]}");
        // The add button opens the selector as an 800 by 600 modal with callback addRow, which the
        // closed action answers.
        assertTrue(out, out.contains("opened: eb_dynamic_entry_entity [Modal size 800px x 600px, caption 选择待发布的规则, callback addRow"));
        // The list ends right after R2, so R1, R3 and R4 were all left out of the offer.
        assertTrue(out, out.contains("{\"rowMapList\":[{\"fid\":\"96802\",\"fnumber\":\"R2\",\"fname\":\"总额\"}],"));
        // Only R2 remains, carrying its formula text b from the table.
        assertTrue(out, Jobs.shown(out).contains("fields: {entryentity=[{id=96802, originid=, rule_number=R2, rule_name=总额, rule_formulashow=b}]}"));
        assertTrue(out, out.contains("tip: 请选择至少一个业务规则。"));
    }
}
