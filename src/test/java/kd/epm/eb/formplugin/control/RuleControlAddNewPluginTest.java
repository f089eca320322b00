/*
 * Fills in a new control rule on the add form, picks two accounts, takes two organisations from
 * the orgSelect close callback, and saves. It then repeats the run with an organisation that
 * existing rule R1 already controls for a chosen account, and checks that the conflict is reported
 * instead of a save.
 */
package kd.epm.eb.formplugin.control;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RuleControlAddNewPluginTest {
    @Test
    public void savesTheRuleWithItsAccountsAndOrganisations() throws Exception {
        StringBuilder controls = new StringBuilder("'model':'kd.bos.form.field.BasedataEdit','bussmodel':'kd.bos.form.field.BasedataEdit',"
                + "'mulquota':'kd.bos.form.field.MulBasedataEdit','controltype':'kd.bos.form.field.ComboEdit'");
        // Registers userdefined1 through userdefined7 as basedata fields.
        for (int i = 1; i <= 7; i++) {
            controls.append(",'userdefined").append(i).append("':'kd.bos.form.field.BasedataEdit'");
        }
        // Existing rule R1 (19031) holds account A1 (19021) and organisation 19051 (E1, Org 1).
        // The closed action hands back the rows of the orgSelect dialog.
        String run = "{'kind':'operation','parentFormId':'eb_rulecontrollist','plugin':'kd.epm.eb.formplugin.control.RuleControlAddNewPlugin',"
                + "'formId':'eb_rulecontroladdnew','appId':'bgc','params':{'model':'19001','pageState':'add','bussmodel':'19002'},'controls':{" + controls + "},"
                + "'fields':{'eb_rulecontroladdnew':{'model':'ref:epm_model','bussmodel':'ref:eb_businessmodel','mulquota':'refs:epm_accountmembertree',"
                + "'coefficient':'decimal','controlallowance':'decimal','isbeyond':'bool','effectivedate':'date','invaliddate':'date'}},"
                + "'data':{'epm_model':[{'id':19001,'number':'M19','reporttype':'7'}],'eb_businessmodel':[{'id':19002,'model':19001,'name':'BM'}],"
                + "'epm_dimension':[{'id':19011,'model':19001,'number':'Project','name':'项目','issysdimension':'0','dseq':5}],"
                + "'epm_accountmembertree':[{'id':19021,'model':19001,'number':'A1','name':'差旅费','isleaf':true},{'id':19022,'model':19001,'number':'A2','name':'办公费','isleaf':true}],"
                + "'eb_bgcontrolrulemain':[{'id':19031,'model':19001,'bussmodel':19002,'number':'R1','status':true,'accounts':[{'account':{'id':19021}}]}],"
                + "'eb_bgcontrolruleorg':[{'id':19041,'controlrulemainid':19031,'memberid':19051,'number':'E1','name':'Org 1'}]},"
                + "'actions':[{'set':['number','R2']},{'set':['periodclassify','1']},{'set':['controltype','1']},{'set':['coefficient',1]},"
                + "{'set':['isbeyond',true]},{'set':['status',true]},{'set':['mulquota',[19021,19022]]},"
                + "{'closed':{'actionId':'orgSelect','rows':[{'id':19052,'number':'E2','name':'Org 2'},{'id':19053,'number':'E3','name':'Org 3'}]}},"
                + "{'click':'bar_save'}]}";
        String out = Jobs.run(run);
        // The chosen organisations' names are joined with commas into orgrange, and the parent
        // form receives addSuccess.
        assertTrue(out, out.contains("orgrange=Org 2,Org 3") && out.contains("returned: addSuccess"));
        // Each chosen organisation is saved as an org row with its id as memberid and with its
        // number and name.
        assertTrue(out, out.contains("memberid=19052, number=E2, name=Org 2") && out.contains("memberid=19053, number=E3, name=Org 3"));
        // Showaccount joins the account names in mulquota order, and each account entry carries an
        // id along with the account id.
        assertTrue(out, out.contains("bussmodel=19002, number=R2, controlallowance=0.0, showaccount=差旅费,办公费, accounts=[{id=")
                && out.contains(", account=19021}, {id=") && out.contains(", account=19022}]"));
        // Swapping E3 for E1 (19051) clashes with R1, which controls A1 for that organisation, and
        // A1 is among the chosen accounts.
        out = Jobs.run(run.replace("{'id':19053,'number':'E3','name':'Org 3'}", "{'id':19051,'number':'E1','name':'Org 1'}"));
        // The conflict is shown in a message titled 规则冲突列表 that names the organisation and rule
        // R1, and nothing is saved.
        assertTrue(out, out.contains("message: 规则冲突列表 / 组织“Org 1”的科目已由控制规则“R1”控制。") && !out.contains("saved:"));
    }
}
