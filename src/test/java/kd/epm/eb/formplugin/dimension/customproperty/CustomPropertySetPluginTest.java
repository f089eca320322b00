/*
 * Runs the custom property set page of model 7501, dimension 3, seeded with two properties, two
 * values of Region, a member permission row on value 312, and a member-value row linking value 311
 * to member row 91. The actions try delete with nothing selected, then with 311, then with 312
 * followed by a confirm, so the log shows each guard in turn.
 */
package kd.epm.eb.formplugin.dimension.customproperty;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class CustomPropertySetPluginTest {
    @Test
    public void showsThePropertiesAndDeletesAValueThatNoMemberHolds() throws Exception {
        // The sql steps create the member-value table if needed, delete row 91 and insert it
        // again, so the reference to value 311 stays single whatever an earlier run left.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.customproperty.CustomPropertySetPlugin',"
                + "'formId':'eb_custompropertyset','appId':'eb','params':{'model':7501,'dimensionId':3},"
                + "'data':{'epm_model':[{'id':7501,'number':'M7','reporttype':'1'}],'epm_dimension':[{'id':3,'number':'Entity','model':7501}],"
                + "'eb_customproperty':[{'id':31,'number':'P1','name':'Region','model':7501,'dimension':3,'dseq':1,'type':'1'},"
                + "{'id':32,'number':'P2','name':'Size','model':7501,'dimension':3,'dseq':2,'type':'1'}],"
                + "'eb_custompropertyvalue':[{'id':311,'number':'N','name':'North','property':31,'dseq':1},"
                + "{'id':312,'number':'S','name':'South','property':31,'dseq':2}],"
                + "'eb_dimmembperm':[{'id':6,'model':7501,'dimension':'Entity','member':312,'ismember':false}]},"
                + "'sql':['create table if not exists t_eb_memberpropertyvalue (fid bigint, fpropertyvalueid bigint, fseq int, fentryid bigint)',"
                + "'delete from t_eb_memberpropertyvalue where fid = 91','insert into t_eb_memberpropertyvalue values (91, 311, 1, 9101)'],"
                + "'controls':{'treeviewap':'kd.bos.form.control.TreeView','billlistap':'kd.bos.list.BillList','delvalue':'kd.bos.form.control.Button'},"
                + "'actions':[{'click':'delvalue'},{'select':[311]},{'click':'delvalue'},{'select':[312]},{'click':'delvalue'},"
                + "{'confirm':{'callBackId':'delete_propertyValue','result':'Yes'}}]}");
        // The tree lists both properties under a root labelled 全部 (all) with id 0, and the focus
        // falls on the first, 31.
        assertTrue(out, out.contains("state: treeviewap.nodes = [全部(0)[Region(31), Size(32)]]") && out.contains("treeviewap.focus = 31"));
        assertTrue(out, out.contains("tip: 请选择至少一行数据。"));
        // Value 311 (number N) is referenced by a member row, so its delete is refused with this
        // tip, and only 312 reaches the confirm dialog.
        assertTrue(out, out.contains("tip: 属性值N已被成员引用，无法删除。"));
        assertTrue(out, out.contains("confirm [delete_propertyValue]: 是否删除所选属性值，请确认。") && out.contains("success: 删除成功"));
        // Deleting 312 also deletes permission row 6, whose member field is 312, while 311 stays.
        assertTrue(out, out.contains("deleted: eb_custompropertyvalue 312") && out.contains("deleted: eb_dimmembperm 6"));
        assertFalse(out, out.contains("deleted: eb_custompropertyvalue 311"));
    }
}
