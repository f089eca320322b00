/*
 * Checks the form where an administrator edits one user's member data permissions in a model. The
 * JOB prefix signs in as user 1, who is listed in epm_modelperm. It picks the model, target user
 * 12 and the Entity dimension, then adds a row. The tests then either fill that row and save, or
 * save it while empty.
 */
package kd.epm.eb.formplugin.perm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DimMembDataPermPluginTest {
    /**
     * Only Entity is seeded in eb_permcontroldim, so the dimension combo offers that one item. 李四
     * already holds one grant, on 杭州, which loads as the first grid row; btn_addrow then adds the
     * second row.
     */
    private static final String JOB = "{'kind':'form','plugin':'kd.epm.eb.formplugin.perm.DimMembDataPermPlugin','formId':'eb_dimmembdataperm','user':1,"
            + "'controls':{'memberentry':'kd.bos.form.control.EntryGrid','dimension':'kd.bos.form.field.ComboEdit','toolbarap':'kd.bos.form.control.Toolbar'},"
            + "'fields':{'eb_dimmembdataperm':{'model':'ref:epm_model','user':'ref:bos_user','bizctrlrange':'ref:eb_businessmodel',"
            + "'read_box':'bool','write_box':'bool','datapermextends_box':'bool','ismember0':'bool'}},"
            + "'entries':{'memberentry':['memberid0','ismember0','viewname0','read_box','write_box','datapermextends_box']},"
            + "'data':{'epm_model':[{'id':96400000031,'number':'M','name':'体系','reporttype':'1'}],"
            + "'epm_modelperm':[{'id':1,'model':96400000031,'modelpermentry':[{'id':2,'etype':'bos_user','eusers':1}]}],"
            + "'epm_dimension':[{'id':81,'model':96400000031,'number':'Entity','name':'组织','shortnumber':'Ent','dseq':1,'membermodel':'epm_entitymembertree'},"
            + "{'id':82,'model':96400000031,'number':'Account','name':'科目','shortnumber':'Acct','dseq':2,'membermodel':'epm_accountmembertree'}],"
            + "'epm_entitymembertree':[{'id':90,'model':96400000031,'dimension':81,'number':'Entity','name':'组织','isleaf':false,'level':1,'dseq':1},"
            + "{'id':91,'model':96400000031,'dimension':81,'number':'E1','name':'华东','parent':90,'isleaf':false,'level':2,'dseq':1},"
            + "{'id':92,'model':96400000031,'dimension':81,'number':'E11','name':'上海','parent':91,'isleaf':true,'level':3,'dseq':1},"
            + "{'id':93,'model':96400000031,'dimension':81,'number':'E12','name':'杭州','parent':91,'isleaf':true,'level':3,'dseq':2}],"
            + "'eb_permcontroldim':[{'id':1,'model':96400000031,'dimension':81,'seq':1}],"
            + "'bos_user':[{'id':1,'name':'管理员'},{'id':12,'name':'李四'}],"
            + "'eb_dimmembperm':[{'id':3,'model':96400000031,'bizmodel':0,'user':12,'rowkey':3,'dimension':'Entity','member':93,'ismember':true,'view':0,'permval':1}]},"
            + "'actions':[{'set':['model',96400000031]},{'set':['user',12]},{'set':['dimension','Entity']},{'itemClick':['toolbarap','btn_addrow']},";

    @Test
    public void grantsTwoMembersToAUserAndSaves() throws Exception {
        // The click on row index 1, the added row, opens member selection. Its close callback
        // returns members 91 and 92 to fill rows 1 and 2. On row 1, write is set and read cleared;
        // on row 2, read and inherit are set.
        String out = Jobs.run(JOB + "{'cellClick':['memberentry',1,'viewname0']},{'closed':{'actionId':'selMember_0_1','selected':[91,92]}},"
                + "{'set':['write_box',true,1]},{'set':['read_box',false,1]},{'set':['read_box',true,2]},{'set':['datapermextends_box',true,2]},"
                + "{'itemClick':['toolbarap','btn_save']}]}");
        assertTrue(out, out.contains("state: dimension.items = [Entity 组织]"));
        // write takes read with it: the read taken off 华东 comes back
        assertTrue(out, out.contains("{memberid0=91, ismember0=true, viewname0=华东, write_box=true, read_box=true}"));
        assertTrue(out, out.contains("success: 保存成功。"));
        // 李四's saved grant on 杭州 stays, the two new ones join it
        assertTrue(out, out.contains("deleted: eb_dimmembperm 3"));
        assertTrue(out, out.contains("user=12, rowkey=") && out.contains("dimension=Entity, member=93, ismember=true, view=0, permval=1,"));
        // 华东 is saved with read and write as permval 3, and 上海 with read and inherit as permval 5,
        // the same pairing the member view test expects.
        assertTrue(out, out.contains("dimension=Entity, member=91, ismember=true, view=0, permval=3,"));
        assertTrue(out, out.contains("dimension=Entity, member=92, ismember=true, view=0, permval=5,"));
    }

    @Test
    public void aRowWithoutAMemberStopsTheSave() throws Exception {
        // Saves straight away, so the added row still has no member.
        String out = Jobs.run(JOB + "{'itemClick':['toolbarap','btn_save']}]}");
        // The message names row 2 because the loaded 杭州 row is row 1 and the empty added row
        // follows it.
        assertTrue(out, out.contains("confirm [saveCheck_EmptyRowCheck]: 第2行的成员不能为空。"));
        assertFalse(out, out.contains("saved: eb_dimmembperm"));
    }
}
