/*
 * Runs the function-permission form twice, once with user 5 listed as a manager of model 11 and
 * once of model 12. Each run picks the user and clicks rows of the org list. The test checks which
 * columns and toolbar buttons are visible, with save hidden when the user manages the model
 * clicked.
 */
package kd.epm.eb.formplugin.model.permission;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class EBFunPermPluginTest {
    @Test
    public void aModelThatTheChosenUserManagesOffersNoSave() throws Exception {
        // The epm_modelperm entry makes user 5 a manager of model 11. Rows 1 and then 0 are
        // selected and clicked, so row 0 decides the final button states.
        String run = "{'kind':'form','plugin':'kd.epm.eb.formplugin.model.permission.EBFunPermPlugin','formId':'eb_funperm',"
                + "'controls':{'orglist':'kd.bos.form.control.EntryGrid'},'entries':{'orglist':['org_id','dim_num','dim_name']},"
                + "'fields':{'eb_funperm':{'user':'ref:bos_user'}},"
                + "'data':{'epm_perm_config':[{'id':1,'appnum':'eb'},{'id':2,'appnum':'xyz'}],'bos_user':[{'id':5,'name':'Ann'}],"
                + "'epm_model':[{'id':11,'number':'M1','name':'Model 1','reporttype':'1'},{'id':12,'number':'M2','name':'Model 2','reporttype':'1'}],"
                + "'epm_modelperm':[{'id':21,'model':11,'modelpermentry':[{'etype':'user','eusers':5}]}]},"
                + "'actions':[{'set':['user',5]},{'selectRows':['orglist',[1]]},{'rowClick':['orglist',1]},{'selectRows':['orglist',[0]]},{'rowClick':['orglist',0]}]}";
        String out = Jobs.run(run);
        // The dimension number and name columns are shown.
        assertTrue(out, out.contains("state: dim_num.visible = true\nstate: dim_name.visible = true"));
        // Managed model: save, add node and delete node are hidden.
        assertTrue(out, out.contains("state: baritem_save.visible = false\nstate: btn_addnode.visible = false\nstate: btn_delnode.visible = false"));
        // The permission is moved to model 12 by rewriting the job text, which leaves the clicked
        // row on a model the user does not manage.
        out = Jobs.run(run.replace("'model':11,", "'model':12,"));
        assertTrue(out, out.contains("state: baritem_save.visible = true\nstate: btn_addnode.visible = true"));
    }
}
