/*
 * Runs the RPA formula mapping list form for model m, integration 31 and default scheme 41. Each
 * examine formula is shown with member numbers turned into names and a template id turned into the
 * template's number and name. Saving is checked to allow only one-to-one pairs of JQ formula and
 * examine. Row 1 is first given J1, which row 0 already uses, and the save is refused. Row 1 is
 * then given J3, and the save succeeds.
 */
package kd.epm.eb.formplugin.rpa;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RpaFormulaMappingListPluginTest {
    @Test
    public void theTablesFormulasShowMemberNamesAndSaveMapsEachOneToOne() throws Exception {
        String m = "94000000001";
        // Shared fields of both stored mappings: the same integration, scheme 41 and template 701.
        String mapping = "'model':" + m + ",'rpainte':31,'formulascheme':41,'template':{'id':701,'number':'T1'},";
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.rpa.RpaFormulaMappingListPlugin','formId':'eb_rpa_formulamapping',"
                + "'params':{'KEY_MODEL_ID':" + m + ",'integrationId':31,'bizmodel':51},"
                + "'controls':{'formulascheme':'kd.bos.form.field.BasedataEdit','examine':'kd.bos.form.field.BasedataEdit','templatetree':'kd.bos.form.control.TreeView'},"
                + "'entries':{'entryentity':['id','examine','examinename','examineformula','jqexamine','jqexamineformula','jqexaminetype']},"
                + "'data':{'epm_dimension':[{'id':1,'model':" + m + ",'number':'Entity','name':'组织','dseq':1},"
                + "{'id':2,'model':" + m + ",'number':'Account','name':'科目','dseq':2,'membermodel':'epm_accountmembertree'}],"
                + "'epm_entitymembertree':[{'id':11,'model':" + m + ",'dimension':1,'number':'E1','name':'华东','isleaf':true,'dseq':1}],"
                + "'epm_accountmembertree':[{'id':21,'model':" + m + ",'dimension':2,'number':'A1','name':'收入','isleaf':true,'dseq':1},"
                + "{'id':22,'model':" + m + ",'dimension':2,'number':'A2','name':'成本','isleaf':true,'dseq':2}],"
                + "'eb_templateentity':[{'id':701,'model':" + m + ",'number':'T1','name':'利润表'}],'eb_rpa_integration_sheet':[{'id':61,'rpainte':31,'template':{'id':701},'seq':1}],"
                + "'eb_rpa_inte_formula_sche':[{'id':41,'model':" + m + ",'rpainte':31,'number':'default','isdefault':'1'}],"
                + "'eb_examine':[{'id':81,'model':" + m + ",'number':'X1','name':'收入大于成本','formula':'[A1]>[A2]'},"
                + "{'id':82,'model':" + m + ",'number':'X2','name':'华东收入','formula':'[Entity.E1,A1]>=[#701]','maindimension':'1-Account'}],"
                // the mappings as their save keeps them: the examine by its id, which the host joins to its record (the entity's metadata)
                + "'eb_rpa_inte_formula':[{'id':91," + mapping + "'examine':81,'jqexamine':'J1','jqexamineformula':'[3]','jqexaminetype':'1'},"
                + "{'id':92," + mapping + "'examine':82,'jqexamine':'J2','jqexamineformula':'[5]','jqexaminetype':'1'}]},"
                + "'fields':{'eb_rpa_formulamapping':{'formulascheme':'ref:eb_rpa_inte_formula_sche','examine':'ref:eb_examine'},'eb_rpa_inte_formula':{'examine':'ref:eb_examine'}},"
                + "'actions':[{'set':['jqexamine','J1',1]},{'itemClick':['toolbarap','btn_save']},{'set':['jqexamine','J3',1]},{'itemClick':['toolbarap','btn_save']}]}");
        // [A1]>[A2] resolves through account members 21 and 22 to their names.
        assertTrue(out, out.contains("examinename=收入大于成本, examineformula=[收入]>[成本]"));
        // Trace: E1 becomes 华东, A1 becomes 收入 and #701 becomes "T1 利润表", while the dimension
        // number Entity stays as written.
        assertTrue(out, out.contains("examineformula=[Entity.华东,收入]>=[T1 利润表]"));
        // The first save clashes: J1 is already mapped to X1, so row 1 (X2) is refused. The
        // success line right after it comes from the second save with J3.
        assertTrue(out, out.contains("error: 久其公式：J1 与星瀚公式：X2 只允许一对一映射。\nsuccess: 保存成功。"));
        // Mapping 92 is updated in place: its id and formula [5] stay, and J3 replaces J2.
        assertTrue(out, out.contains("jqexamineformula=[5], examine=82, jqexamine=J3, model=" + m + ", id=92"));
    }
}
