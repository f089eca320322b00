/*
 * Opens the rule-group add form under the rule control list and clicks buttonadd. The model has an
 * Account dimension (a root with two leaves) and a user-defined Project dimension. The checks
 * cover the account tree, the control types offered, and the tip shown when no account member has
 * been chosen.
 */
package kd.epm.eb.formplugin.control;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ControlRuleGroupAddPluginTest {
    @Test
    public void opensWithTheAccountsToGroupOn() throws Exception {
        StringBuilder controls = new StringBuilder("'model':'kd.bos.form.field.BasedataEdit','bussmodel':'kd.bos.form.field.BasedataEdit',"
                + "'controltype':'kd.bos.form.field.ComboEdit','selentryentity':'kd.bos.form.control.EntryGrid','searchapright':'kd.bos.form.control.Search'");
        // Registers eight sets of left-side controls, indexes 0 through 7, each with a tree,
        // label, entry grid, search box and groupmem field.
        for (int i = 0; i <= 7; i++) {
            controls.append(",'treeleft").append(i).append("':'kd.bos.form.control.TreeView','labelleftchoose").append(i).append("':'kd.bos.form.control.Label'")
                    .append(",'checkeddefinedentity").append(i).append("':'kd.bos.form.control.EntryGrid','searchapleft").append(i).append("':'kd.bos.form.control.Search'")
                    .append(",'groupmem").append(i).append("':'kd.bos.form.field.BasedataEdit'");
        }
        // The page opens in add state with model 20001 and business model 20002. The model carries
        // periodclassify 2, and in the account tree rows A1 and A2 are level-2 leaves whose parent
        // is the root 20021.
        String run = "{'kind':'operation','parentFormId':'eb_rulecontrollist','plugin':'kd.epm.eb.formplugin.control.ControlRuleGroupAddPlugin',"
                + "'formId':'eb_controlrulegroupadd','appId':'bgc','params':{'model':'20001','pageState':'add','bussmodel':'20002'},'controls':{" + controls + "},"
                + "'fields':{'eb_controlrulegroupadd':{'model':'ref:epm_model','bussmodel':'ref:eb_businessmodel',"
                + "'coefficient':'decimal','controlallowance':'decimal','isbeyond':'bool','effectivedate':'date','invaliddate':'date'}},"
                + "'data':{'epm_model':[{'id':20001,'number':'M20','reporttype':'1','periodclassify':'2'}],'eb_businessmodel':[{'id':20002,'model':20001,'name':'BM'}],"
                + "'epm_dimension':[{'id':20011,'model':20001,'number':'Account','name':'科目','issysdimension':'1','dseq':2,'membermodel':'epm_accountmembertree'},"
                + "{'id':20012,'model':20001,'number':'Project','name':'项目','issysdimension':'0','dseq':5,'membermodel':'epm_userdefinedmembertree'}],"
                + "'epm_accountmembertree':[{'id':20021,'model':20001,'dimension':20011,'number':'Account','name':'科目','longnumber':'Account','level':1,'isleaf':false},"
                + "{'id':20022,'model':20001,'dimension':20011,'number':'A1','name':'差旅费','longnumber':'Account!A1','parent':20021,'level':2,'isleaf':true},"
                + "{'id':20023,'model':20001,'dimension':20011,'number':'A2','name':'办公费','longnumber':'Account!A2','parent':20021,'level':2,'isleaf':true}]},'actions':[{'click':'buttonadd'}]}";
        String out = Jobs.run(run);
        // Nodes are labelled name(id), and the two leaves appear as children of the Account root.
        assertTrue(out, out.contains("treeleft0.nodes = [科目(20021)[差旅费(20022), 办公费(20023)]]"));
        // Four control types are offered, with codes 2, 3, 5 and 6, and the model's periodclassify
        // value of 2 appears in the output.
        assertTrue(out, out.contains("controltype.items = [2 季度控制, 3 年度控制, 5 季度累计控制, 6 半年度控制]") && out.contains("periodclassify=2"));
        // Clicking buttonadd with no account member chosen gives the tip that the 科目 dimension has
        // no member selected.
        assertTrue(out, out.contains("tip: 维度科目未选择成员。"));
    }
}
