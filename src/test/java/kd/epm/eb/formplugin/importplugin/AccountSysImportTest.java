/*
 * Runs the account import dialog for the Account dimension of model 7719, seeded with two accounts
 * under type AT1 of the account table. It checks nodes on the left tree, clicks btngo and then
 * baritemconfirm, and searches the transcript. The successful path expects both accounts saved
 * under the dimension root. The empty path expects a tip and no saved account member.
 */
package kd.epm.eb.formplugin.importplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class AccountSysImportTest {
    /** Account dimension of model 7719 (data set 61): the accounts 1001 and 1002 under the type AT1 of the account table. */
    private static String run(String actions) throws Exception {
        // The job text is split across literals mid-word, so pieces such as 7 and 719 join back
        // into 7719, and 'mode' and 'l' join into 'model'. Only the action list passed in changes
        // between calls.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.importplugin.AccountSysImport','formId':'eb_accountsysimport','appId':'eb','params':{'model':7"
                + "719,'dimensionId':4,'dimensionNumber':'Account','dimensionName':'科目','memberKey':'epm_accountmembertree','datasetId':'61'},'data':{'epm_mode"
                + "l':[{'id':7719,'number':'M9','shownumber':'M9','reporttype':'1'}],'epm_dimension':[{'id':4,'number':'Account','name':'科目','model':7719,'memb"
                + "ermodel':'epm_accountmembertree','dseq':1}],'eb_dataset':[{'id':61,'number':'DS1','name':'DS1','model':7719}],'epm_accountmembertree':[{'id'"
                + ":40,'number':'Account','name':'科目','model':7719,'dimension':4,'parent':0,'isleaf':true,'level':1,'longnumber':'Account','dseq':1,'enable':'1"
                + "'}],'bd_accounttable':[{'id':701,'number':'AT1','name':'资产类','enable':'1','status':'C','parent':0,'isleaf':false,'level':1}],'bd_accountview"
                + "':[{'id':711,'number':'1001','name':'库存现金','enable':'1','status':'C','parent':0,'accounttype':701,'isleaf':true,'level':1,'longnumber':'1001"
                + "'},{'id':712,'number':'1002','name':'银行存款','enable':'1','status':'C','parent':0,'accounttype':701,'isleaf':true,'level':1,'longnumber':'1002"
                + "'}]},'fields':{'eb_accountsysimport':{'allchildren':'bool','combofield':'combo:1=费用项目,2=会计科目|2'}},'controls':{'treeleft':'kd.bos.form.contro"
                + "l.TreeView','treeright':'kd.bos.form.control.TreeView','searchapleft':'kd.bos.form.control.Search','searchapright':'kd.bos.form.control.Sear"
                + "ch'},'actions':" + "[" + actions + "]"
                + "}");
    }

    @Test
    public void accountsOfTheAccountTableAreSavedUnderTheDimensionRoot() throws Exception {
        // The checked node keys 711 and 712 are the bd_accountview ids, not the account numbers.
        String out = run("{'treeNodeCheck':['treeleft','711',true]},{'treeNodeCheck':['treeleft','712',true]},{'click':'btngo'},{'click':'baritemconfirm'}");
        // The left tree is expected to show a 全部 root with 0, then the type AT1 with its id 701,
        // then both accounts flagged blue.
        assertTrue(out, out.contains("state: treeleft.nodes = [全部(0)[AT1 资产类(701)[1001 库存现金(711, blue), 1002 银行存款(712, blue)]]]"));
        // Each saved account takes root member 40 as its parent. Its level is one more than the
        // root's level 1, which gives 2, and its longnumber is the root's longnumber joined by !
        // to its own number, which gives Account!1001. The value membersource=4 is asserted as it
        // stands.
        assertTrue(out, out.contains("number=1001, shownumber=1001, name=库存现金, membersource=4, longnumber=Account!1001, level=2, parent=40, model=7719,"));
        assertTrue(out, out.contains("number=1002, shownumber=1002, name=银行存款, membersource=4, longnumber=Account!1002, level=2, parent=40, model=7719,"));
        // The datasetId param, passed as the string '61', is expected back as dataset=61 on the
        // saved record.
        assertTrue(out, out.contains("dataset=61,"));
    }

    @Test
    public void nothingChosenMovesNothing() throws Exception {
        String out = run("{'click':'btngo'},{'click':'baritemconfirm'}");
        // With nothing checked, confirm shows the tip and saves no epm_accountmembertree record.
        assertTrue(out, out.contains("tip: 请选择要引入的成员。"));
        assertFalse(out, out.contains("saved: epm_accountmembertree {creator"));
    }
}
