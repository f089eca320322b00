/*
 * Drives the member import form of a project dimension through one scripted run and checks the
 * text it returns. The script seeds model 97041 with two views. Source view 41 holds the root 410
 * and members P1 and P2. Target view 42 holds only its root 420. The run checks nodes 411 and 412
 * in the left tree, clicks btngo twice and then clicks baritemconfirm. The assertions look for
 * fixed lines in that text, so a change in wording or field order fails them.
 */
package kd.epm.eb.formplugin.importplugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class MemberImportPluginTest {
    /** Project members P1 and P2 of view 41 moved into view 42 (a second move finds them there), then saved. */
    @Test
    public void membersMovedFromTheSourceViewAreSavedInTheTargetView() throws Exception {
        // Actions are replayed in the order listed. childlevel is set to 1 before the two nodes
        // are checked. The second btngo is what makes the not-imported tip appear, because by then
        // both members are already under the target root.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.importplugin.MemberImportPlugin','formId':'eb_memberimport','appId':'bgmd','parentFormId':'eb_"
                + "dimensionmanager','params':{'model':97041,'dimensionId':3,'dimensionNumber':'UD1','dimensionName':'项目','memberKey':'epm_userdefinedmembertree"
                + "','viewId':42},'data':{'epm_model':[{'id':97041,'number':'M7','shownumber':'M7','reporttype':'2'}],'epm_dimension':[{'id':3,'number':'UD1','n"
                + "ame':'项目','model':97041,'membermodel':'epm_userdefinedmembertree','dseq':1}],'eb_dimensionviewgroup':[{'id':40,'number':'G1','model':97041,'di"
                + "mension':3}],'eb_dimensionview':[{'id':41,'number':'V1','name':'源视图','model':97041,'dimension':3,'viewgroup':40},{'id':42,'number':'V2','name"
                + "':'目标视图','model':97041,'dimension':3,'viewgroup':40}],'epm_userdefinedmembertree':[{'id':30,'number':'UD1','name':'项目','model':97041,'dimensio"
                + "n':3,'isleaf':false,'level':1,'longnumber':'UD1','dseq':1},{'id':31,'number':'P1','name':'一号项目','model':97041,'dimension':3,'parent':30,'isle"
                + "af':true,'level':2,'longnumber':'UD1!P1','dseq':1},{'id':32,'number':'P2','name':'二号项目','model':97041,'dimension':3,'parent':30,'isleaf':true"
                + ",'level':2,'longnumber':'UD1!P2','dseq':2}],'eb_viewmember':[{'id':410,'memberid':30,'number':'UD1','name':'项目','model':97041,'dimension':3,'"
                + "view':41,'parent':0,'showself':true,'isleaf':false,'level':1,'longnumber':'UD1','dseq':1},{'id':411,'memberid':31,'number':'P1','name':'一号项目"
                + "','model':97041,'dimension':3,'view':41,'showself':true,'parent':410,'isleaf':true,'level':2,'longnumber':'UD1!P1','dseq':1},{'id':412,'membe"
                + "rid':32,'number':'P2','name':'二号项目','model':97041,'dimension':3,'view':41,'showself':true,'parent':410,'isleaf':true,'level':2,'longnumber':'"
                + "UD1!P2','dseq':2},{'id':420,'memberid':30,'number':'UD1','name':'项目','model':97041,'dimension':3,'view':42,'parent':0,'showself':true,'isleaf"
                + "':true,'level':1,'longnumber':'UD1','dseq':1}]},'fields':{'eb_memberimport':{'allchildren':'bool','children':'bool','childlevel':'combo:1=1'"
                + ",'target':'combo:41=源视图,42=目标视图','combofield':'combo:41=源视图,42=目标视图'}},'controls':{'treeleft':'kd.bos.form.control.TreeView','treeright':'kd"
                + ".bos.form.control.TreeView','searchapleft':'kd.bos.form.control.Search','searchapright':'kd.bos.form.control.Search','combofield':'kd.bos.fo"
                + "rm.field.ComboEdit','target':'kd.bos.form.field.ComboEdit','labelap1':'kd.bos.form.control.Label'},'actions':[{'set':['childlevel','1']},{'t"
                + "reeNodeCheck':['treeleft','411',true]},{'treeNodeCheck':['treeleft','412',true]},{'click':'btngo'},{'click':'btngo'},{'click':'baritemconfir"
                + "m'}]}");
        // The moved nodes keep their source view ids 411 and 412 in the right tree but hang under
        // the target root 420.
        assertTrue(out, out.contains("state: treeright.nodes = [UD1 项目(420)[P1 一号项目(411), P2 二号项目(412)]]"));
        // The tip reads: members whose number breaks the rules or already exists were not brought
        // in.
        assertTrue(out, out.contains("tip: 编码不合规或已存在的成员未引入。"));
        // Each saved row points to its base member, 31 or 32, through memberid and takes parent
        // 420 of view 42. Its longnumber and level stay as in the source. The match stops at a
        // trailing comma, so fields after level are not pinned.
        assertTrue(out, out.contains("saved: eb_viewmember {model=97041, view=42, number=P1, name=一号项目, memberid=31, parent=420, longnumber=UD1!P1, level=2,"));
        assertTrue(out, out.contains("saved: eb_viewmember {model=97041, view=42, number=P2, name=二号项目, memberid=32, parent=420, longnumber=UD1!P2, level=2,"));
    }
}
