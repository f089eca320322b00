/*
 * Checks the form that edits permission dimension groups for model 96500000001, opened from the
 * member data permission form. Group 科目组织 already joins Entity and Account, and grants exist on
 * it. Changing such a group asks for confirmation, deletes only the grant rows of that group and
 * then saves. Duplicate names and groups of fewer than two dimensions are refused.
 */
package kd.epm.eb.formplugin.perm;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class PermDimGroupSettingPluginTest {
    /**
     * Rowkey 500 has one Account row and one Entity row (61 and 62), so it is a grant on the
     * Account and Entity group. Rowkey 501 is a single Product row (63) that no group covers.
     */
    private static final String JOB = "{'kind':'form','plugin':'kd.epm.eb.formplugin.perm.PermDimGroupSettingPlugin','formId':'eb_permdimgroup',"
            + "'parentFormId':'eb_dimmembdataperm','pkId':1,'params':{'modelId':96500000001},'operations':{'save':'save'},"
            + "'controls':{'btn_sure':'kd.bos.form.control.Button'},"
            + "'fields':{'eb_permdimgroup':{'model':'ref:epm_model','dimgroup':'refs:epm_dimension'}},'entries':{'entryentity':['dimgroupname','dimgroup']},"
            + "'data':{'epm_model':[{'id':96500000001,'number':'M1','name':'体系'}],'epm_dimension':["
            + "{'id':1,'model':96500000001,'number':'Account','name':'科目','shortnumber':'Acct','dseq':1},"
            + "{'id':2,'model':96500000001,'number':'Entity','name':'组织','shortnumber':'Ent','dseq':2},"
            + "{'id':3,'model':96500000001,'number':'Product','name':'产品','shortnumber':'Pro','dseq':3}],"
            + "'eb_permcontroldim':[{'id':41,'model':96500000001,'dimension':1},{'id':42,'model':96500000001,'dimension':2},{'id':43,'model':96500000001,'dimension':3}],"
            + "'eb_permdimgroup':[{'id':1,'model':{'id':96500000001},'entryentity':[{'dimgroupname':'科目组织','dimgroup':[{'fbasedataid':{'id':2}},{'fbasedataid':{'id':1}}]}]}],"
            + "'eb_dimmembperm':[{'id':61,'model':96500000001,'user':5,'rowkey':500,'dimension':'Account','member':11,'ismember':true,'permval':1},"
            + "{'id':62,'model':96500000001,'user':5,'rowkey':500,'dimension':'Entity','member':21,'ismember':true,'permval':1},"
            + "{'id':63,'model':96500000001,'user':5,'rowkey':501,'dimension':'Product','member':31,'ismember':true,'permval':1}]},"
            + "'actions':[";

    @Test
    public void changingAGroupWithPermissionsAsksThenClearsThemAndSaves() throws Exception {
        // Focuses the existing group row, replaces its dimensions with Product and Account (ids 3
        // and 1), confirms with btn_sure, and answers Yes to the warning.
        String out = Jobs.run(JOB + "{'focus':['entryentity',0]},{'closed':{'actionId':'dimgroup','selected':[3,1]}},{'click':'btn_sure'},"
                + "{'confirm':{'callBackId':'delChangeDimGroup','result':'Yes'}}]}");
        assertTrue(out, out.contains("confirm [delChangeDimGroup]: 维度组合：科目组织，已经存在权限记录，修改或删除维度组合后，权限记录将被清除，是否继续？"));
        // Both group grant rows must be deleted before the group is saved, in exactly this order.
        assertTrue(out, out.contains("deleted: eb_dimmembperm 61\ndeleted: eb_dimmembperm 62\nsaved: eb_permdimgroup"));
        assertTrue(out, !out.contains("deleted: eb_dimmembperm 63"));
        // The saved group lists dimension 1 before 3 even though the selection returned them as 3
        // then 1. The group keeps its name.
        assertTrue(out, out.matches("(?s).*saved: eb_permdimgroup .*fbasedataid_id=1, .*fbasedataid_id=3, .*dimgroupname=科目组织.*"));
        assertTrue(out, out.contains("returned: ok"));
    }

    @Test
    public void aRepeatedNameOrOneDimensionIsRefused() throws Exception {
        // Adds a second row with the same name as row 1 and confirms, then gives that row a single
        // dimension.
        String out = Jobs.run(JOB + "{'addRow':'entryentity'},{'set':['dimgroupname','科目组织',1]},{'click':'btn_sure'},"
                + "{'focus':['entryentity',1]},{'closed':{'actionId':'dimgroup','selected':[3]}}]}");
        assertTrue(out, out.contains("tip: 第1行和第2行的名称重复。"));
        assertTrue(out, out.contains("error: 请选择2至4个维度。"));
        // Neither refusal may lead to any save.
        assertTrue(out, !out.contains("saved:"));
    }
}
