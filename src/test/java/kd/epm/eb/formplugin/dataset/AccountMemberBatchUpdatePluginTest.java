/*
 * Opens the batch account update form of model 7720 on data set 61, applies scripted cell edits
 * and toolbar clicks, and checks the text returned. Edited aggregation and debit-credit values are
 * saved per account. An emptied account type leaves nothing saved and shows an error. The model
 * picker is filtered to report type 1.
 */
package kd.epm.eb.formplugin.dataset;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class AccountMemberBatchUpdatePluginTest {
    /** Model 7720: the accounts 1001 and 1002 of data set 61 under the root Account. */
    private static String run(String actions) throws Exception {
        // The script string is split at arbitrary points, even inside keys and numbers such as
        // 'Acco'+'unt' and 7'+'720, so edits must keep the joined text intact. The root Account
        // member has parent 0, and both leaves point to it and to data set 61.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dataset.AccountMemberBatchUpdatePlugin','formId':'eb_accountbatchupdate','appId':'eb','params'"
                + ":{'model':7720},'data':{'epm_model':[{'id':7720,'number':'M20','shownumber':'M20','reporttype':'1'}],'epm_dimension':[{'id':4,'number':'Acco"
                + "unt','name':'科目','model':7720,'membermodel':'epm_accountmembertree','dseq':1}],'eb_dataset':[{'id':61,'number':'DS1','name':'数据集一','model':7"
                + "720}],'epm_accountmembertree':[{'id':7720000000040,'number':'Account','name':'科目','model':7720,'dimension':4,'parent':0,'isleaf':false,'leve"
                + "l':0,'longnumber':'Account','dseq':1,'aggoprt':'1','accounttype':'1','drcrdirect':'1'},{'id':7720000000041,'number':'1001','name':'库存现金','mo"
                + "del':7720,'dimension':4,'parent':7720000000040,'isleaf':true,'level':1,'longnumber':'Account!1001','dseq':2,'dataset':61,'aggoprt':'1','acco"
                + "unttype':'1','drcrdirect':'1'},{'id':7720000000042,'number':'1002','name':'银行存款','model':7720,'dimension':4,'parent':7720000000040,'isleaf':"
                + "true,'level':1,'longnumber':'Account!1002','dseq':3,'dataset':61,'aggoprt':'1','accounttype':'1','drcrdirect':'1'}]},'fields':{'eb_accountba"
                + "tchupdate':{'model':'ref:epm_model'}},'entries':{'treeentryentity':['id','pid','number','name','level','isleaf','aggoprt','accounttype','drc"
                + "rdirect','description','isGroupnode']},'controls':{'treeviewap':'kd.bos.form.control.TreeView','treeentryentity':'kd.bos.form.control.TreeEn"
                + "tryGrid','searchap':'kd.bos.form.control.Search'},'actions':" + "[" + actions + "]"
                + "}");
    }

    @Test
    public void theEditedAccountsOfTheDataSetAreSaved() throws Exception {
        // Each set gives field, value and row index. Row 1 maps to account 1001, which gets
        // aggoprt 0, and row 2 to 1002, which gets drcrdirect 0, as the saved lines below show.
        String out = run("{'set':['aggoprt','0',1]},{'set':['drcrdirect','0',2]},{'itemClick':['toolbarap','baritemsave']}");
        // The tree's focus is on node 61, the data set of both accounts.
        assertTrue(out, out.contains("state: treeviewap.focus = 61") && out.contains("success: 保存成功"));
        assertTrue(out, out.contains("saved: epm_accountmembertree {parent=7720000000040, drcrdirect=1, level=1, longnumber=Account!1001,") && out.contains("id=7720000000041, aggoprt=0,"));
        assertTrue(out, out.contains("saved: epm_accountmembertree {parent=7720000000040, drcrdirect=0, level=1, longnumber=Account!1002,"));
    }

    @Test
    public void anAccountWithoutItsTypeIsNotSaved() throws Exception {
        // Clearing accounttype on row 1 alone is enough for the error, and no account is saved.
        String out = run("{'set':['accounttype','',1]},{'itemClick':['toolbarap','baritemsave']}");
        assertTrue(out, out.contains("error: 聚合算法、科目类型、借贷方向字段不能为空。"));
        assertFalse(out, out.contains("saved:"));
    }

    @Test
    public void theModelF7ListsTheModelsOfTheApplication() throws Exception {
        String out = run("{'f7':'model'}");
        // The model picker opens a modal look-up list of epm_model filtered to reporttype 1,
        // matching model 7720's type.
        assertTrue(out, out.contains("opened: bos_listf7 [Modal] {} list of epm_model (look-up) filter [reporttype = 1]"));
    }
}
