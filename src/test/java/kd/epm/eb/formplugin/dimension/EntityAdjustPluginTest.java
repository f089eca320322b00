package kd.epm.eb.formplugin.dimension;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class EntityAdjustPluginTest {
    /** Entity dimension of model 7721, view 45: E1 and E2 under the root. */
    private static String run(String actions) throws Exception {
        return run(actions, false);
    }

    /** With e1Disabled the view's E1 is disabled (the dimension's is not). */
    private static String run(String actions, boolean e1Disabled) throws Exception {
        return Jobs.run(("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.EntityAdjustPlugin','formId':'eb_entityadjust','appId':'bgmd','params':{'model':7721"
                + ",'dimensionId':3,'dimensionNumber':'Entity','dimensionName':'组织','viewId':45},'data':{'epm_model':[{'id':7721,'number':'M21','shownumber':'M"
                + "21','reporttype':'3'}],'epm_dimension':[{'id':3,'number':'Entity','name':'组织','model':7721,'membermodel':'epm_entitymembertree','dseq':1}],'"
                + "eb_dimensionview':[{'id':45,'number':'V1','name':'主视图','model':7721,'dimension':3,'source':'1'}],'epm_entitymembertree':[{'id':30,'number':'"
                + "Entity','name':'组织','model':7721,'dimension':3,'parent':0,'isleaf':false,'level':1,'longnumber':'Entity','dseq':1},{'id':31,'number':'E1','n"
                + "ame':'一公司','model':7721,'dimension':3,'parent':30,'isleaf':true,'level':2,'longnumber':'Entity!E1','dseq':1},{'id':32,'number':'E2','name':'"
                + "二公司','model':7721,'dimension':3,'parent':30,'isleaf':true,'level':2,'longnumber':'Entity!E2','dseq':2}],'eb_viewmember':[{'id':450,'memberid"
                + "':30,'number':'Entity','name':'组织','model':7721,'dimension':3,'view':45,'parent':0,'isleaf':false,'level':1,'longnumber':'Entity','dseq':1,'"
                + "isoffsetentry':'0','membersource':'4'},{'id':451,'memberid':31,'number':'E1','name':'一公司','model':7721,'dimension':3,'view':45,'parent':450,"
                + "'isleaf':true,'level':2,'longnumber':'Entity!E1','dseq':1,'isoffsetentry':'0','membersource':'4'},{'id':452,'memberid':32,'number':'E2','nam"
                + "e':'二公司','model':7721,'dimension':3,'view':45,'parent':450,'isleaf':true,'level':2,'longnumber':'Entity!E2','dseq':2,'isoffsetentry':'0','me"
                + "mbersource':'4'}]},'fields':{'eb_entityadjust':{'view':'ref:eb_dimensionview','showscope':'combo:40=全部,50=全部下级,90=明细|40'}},'controls':{'left"
                + "tree':'kd.bos.form.control.TreeView','righttree':'kd.bos.form.control.TreeView','treeproperty':'kd.bos.form.control.TreeView','showscope':'k"
                + "d.bos.form.field.ComboEdit','leftsearch':'kd.bos.form.control.Search','rightsearch':'kd.bos.form.control.Search','propertysearch':'kd.bos.fo"
                + "rm.control.Search','tabapleft':'kd.bos.form.container.Tab'},'actions':" + "[" + actions + "]"
                + ",'sql':['create table if not exists t_eb_viewmember (fid bigint, fmodelid bigint, fdimensionid bigint, fviewid bigint, fmemberid bigint, fnu"
                + "mber varchar(100), fparentid bigint, fmergernode char(1), fisoffsetentry char(1))','create table if not exists t_eb_dimensionview (fid bigin"
                + "t, fsource varchar(10))','insert into t_eb_dimensionview values (45, \\u00271\\u0027)','insert into t_eb_viewmember values (450, 7721, 3, 45"
                + ", 30, \\u0027Entity\\u0027, 0, \\u00270\\u0027, \\u00270\\u0027)','insert into t_eb_viewmember values (451, 7721, 3, 45, 31, \\u0027E1\\u002"
                + "7, 450, \\u00270\\u0027, \\u00270\\u0027)','insert into t_eb_viewmember values (452, 7721, 3, 45, 32, \\u0027E2\\u0027, 450, \\u00270\\u0027"
                + ", \\u00270\\u0027)']}").replace("'memberid':31,", e1Disabled ? "'memberid':31,'disable':true," : "'memberid':31,"));
    }

    @Test
    public void anOrganisationMovedUnderAnotherIsSavedInTheView() throws Exception {
        String out = run("{'treeNodeCheck':['lefttree','32',true]},{'treeNodeClick':['righttree','31']},{'click':'btnmove'},"
                + "{'click':'btnsubmit'},{'confirm':{'callBackId':'callBack_submit','result':'Yes'}}");
        assertTrue(out, out.contains("state: righttree.nodes = [组织(30)[一公司(31)[二公司(32)]]]"));
        assertTrue(out, out.contains("taskClassName=kd.epm.eb.formplugin.dimension.task.EntityAdjustTask"));
        assertTrue(out, out.contains("saved: eb_viewmember {parent=451, level=3, longnumber=Entity!E1!E2, number=E2, view=45,"));
        assertTrue(out, out.contains("saved: eb_viewmember {parent=450, level=2, longnumber=Entity!E1, number=E1, view=45,") && out.contains("isleaf=false,"));
    }

    @Test
    public void nothingMovesUnderAnOrganisationThatTheViewDisables() throws Exception {
        String out = run("{'treeNodeCheck':['lefttree','32',true]},{'treeNodeClick':['righttree','31']},{'click':'btnmove'}", true);
        assertTrue(out, out.contains("tip: 目标成员已经有数据或者控制记录、控制映射、调整记录、申报数据，不能调整成非明细成员。"));
        assertFalse(out, out.contains("一公司(31)[二公司(32)]"));
    }

    @Test
    public void nothingChosenOnTheLeftMovesNothing() throws Exception {
        String out = run("{'treeNodeClick':['righttree','31']},{'click':'btnmove'}");
        assertTrue(out, out.contains("tip: 请选择左树上需要移动的组织成员。"));
        assertFalse(out, out.contains("一公司(31)[二公司(32)]"));
    }
}
