/*
 * Tests for bringing countries into a view of the user-defined dimension UD1. run builds one spec,
 * and each case only adds actions. The spec holds model 7717, source view 41 with P1 and P2,
 * target view 42 with only its root view member 420, member KR that is in the dimension but in no
 * view, and three countries. The actions pick the source type, click a node of the right tree,
 * select list rows, press btngo to add them under that node, and press baritemconfirm to save.
 */
package kd.epm.eb.formplugin.importplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class UserDefinedSysImportTest {
    /** Project dimension UD1 of model 7717, target view 42; the countries CN and US listed as the source. */
    private static String run(String actions) throws Exception {
        // View 42's only view member, 420, is a leaf root pointing at dimension root 30. Members
        // 31 to 33 sit under 30, and KR (33) has no eb_viewmember row in either view.
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.importplugin.UserDefinedSysImport','formId':'eb_userdefinedsysimport','appId':'bgmd','parentFo"
                + "rmId':'eb_dimensionmanager','params':{'model':7717,'dimensionId':3,'dimensionNumber':'UD1','dimensionName':'项目','memberKey':'epm_userdefined"
                + "membertree','viewId':42},'data':{'epm_model':[{'id':7717,'number':'M7','shownumber':'M7','reporttype':'2'}],'epm_dimension':[{'id':3,'number"
                + "':'UD1','name':'项目','model':7717,'membermodel':'epm_userdefinedmembertree','dseq':1}],'eb_dimensionviewgroup':[{'id':40,'number':'G1','model"
                + "':7717,'dimension':3}],'eb_dimensionview':[{'id':41,'number':'V1','name':'源视图','model':7717,'dimension':3,'viewgroup':40},{'id':42,'number':"
                + "'V2','name':'目标视图','model':7717,'dimension':3,'viewgroup':40}],'epm_userdefinedmembertree':[{'id':30,'number':'UD1','name':'项目','model':7717"
                + ",'dimension':3,'isleaf':false,'level':1,'longnumber':'UD1','dseq':1},{'id':31,'number':'P1','name':'一号项目','model':7717,'dimension':3,'parent"
                + "':30,'isleaf':true,'level':2,'longnumber':'UD1!P1','dseq':1},{'id':32,'number':'P2','name':'二号项目','model':7717,'dimension':3,'parent':30,'is"
                + "leaf':true,'level':2,'longnumber':'UD1!P2','dseq':2},{'id':33,'number':'KR','name':'韩国','model':7717,'dimension':3,'parent':30,'isleaf':true,'level':2,'longnumber':'UD1!KR','dseq':3}],'eb_viewmember':[{'id':410,'memberid':30,'number':'UD1','name':'项目','model':7717,'dime"
                + "nsion':3,'view':41,'parent':0,'showself':true,'isleaf':false,'level':1,'longnumber':'UD1','dseq':1},{'id':411,'memberid':31,'number':'P1','n"
                + "ame':'一号项目','model':7717,'dimension':3,'view':41,'showself':true,'parent':410,'isleaf':true,'level':2,'longnumber':'UD1!P1','dseq':1},{'id':"
                + "412,'memberid':32,'number':'P2','name':'二号项目','model':7717,'dimension':3,'view':41,'showself':true,'parent':410,'isleaf':true,'level':2,'lon"
                + "gnumber':'UD1!P2','dseq':2},{'id':420,'memberid':30,'number':'UD1','name':'项目','model':7717,'dimension':3,'view':42,'parent':0,'showself':tr"
                + "ue,'isleaf':true,'level':1,'longnumber':'UD1','dseq':1}],'bd_country':[{'id':901,'number':'CN','name':'中国'},{'id':902,'number':'US','name':'"
                + "美国'},{'id':904,'number':'KR','name':'韩国'}]},'fields':{'eb_userdefinedsysimport':{'allchildren':'bool','source':'combo:bd_country=国家'}},'controls':{'treeleft':'kd.bos.form.contro"
                + "l.TreeView','treeright':'kd.bos.form.control.TreeView','searchapleft':'kd.bos.form.control.Search','searchapright':'kd.bos.form.control.Sear"
                + "ch','billlistap':'kd.bos.list.BillList'},'actions':" + "[" + actions + "]"
                + "}");
    }

    @Test
    public void countriesChosenInTheListAreSavedUnderTheTargetNode() throws Exception {
        // Node 420 is the target; list rows 901 and 902 are CN and US.
        String out = run("{'set':['source','bd_country']},{'treeNodeClick':['treeright','420']},{'select':[901,902]},{'click':'btngo'},{'click':'baritemconfirm'}");
        // Before confirming, the added countries already appear in the right tree as children of
        // 420, labelled with their country ids.
        assertTrue(out, out.contains("state: treeright.nodes = [UD1 项目(420)[CN 中国(901), US 美国(902)]]"));
        // Each country is saved as a view member of view 42 under 420 at level 2. The next
        // assertion shows each is also saved as a new dimension member.
        assertTrue(out, out.contains("saved: eb_viewmember {model=7717, view=42, number=CN, name=中国,") && out.contains("parent=420, longnumber=UD1!US, level=2,"));
        // The new dimension member hangs under root 30, not under the view member 420.
        assertTrue(out, out.contains("saved: epm_userdefinedmembertree {") && out.contains("number=US, name=美国, parent=30, longnumber=UD1!US, level=2, isleaf=true}"));
    }

    @Test
    public void aNumberThatTheDimensionHoldsOutsideTheViewIsAddedToTheViewAsTheSameMember() throws Exception {
        // Row 904 is the country KR, whose number matches the existing dimension member 33.
        String out = run("{'set':['source','bd_country']},{'treeNodeClick':['treeright','420']},{'select':[901,904]},{'click':'btngo'},{'click':'baritemconfirm'}");
        // The view member reuses memberid 33 instead of creating a new member.
        assertTrue(out, out.contains("saved: eb_viewmember {model=7717, view=42, number=KR, name=韩国, memberid=33, parent=420,"));
        // CN is created as a dimension member under 30, but no second KR member is created.
        assertTrue(out, out.contains("number=CN, name=中国, parent=30,") && !out.contains("number=KR, name=韩国, parent=30,"));
    }

    @Test
    public void aCountryWhoseNumberBreaksTheRulesIsLeftOut() throws Exception {
        // Row 903 is selected and no confirm follows. The assertions expect the tip about
        // non-compliant or existing numbers and no right-tree node labelled with id 903.
        String out = run("{'set':['source','bd_country']},{'treeNodeClick':['treeright','420']},{'select':[903]},{'click':'btngo'}");
        assertTrue(out, out.contains("tip: 编码不合规或已存在的成员未引入。"));
        assertFalse(out, out.contains(".X 点开头(903)"));
    }
}
