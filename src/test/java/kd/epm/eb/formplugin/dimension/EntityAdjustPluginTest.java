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

    /** With e1Disabled the view's E1 is disabled (the dimension's is not); swaps: pairs of a text of the input and the text in its place. */
    private static String run(String actions, boolean e1Disabled, String... swaps) throws Exception {
        String json = ("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.EntityAdjustPlugin','formId':'eb_entityadjust','appId':'bgmd','params':{'model':7721"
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
                + ", \\u00270\\u0027)']}").replace("'memberid':31,", e1Disabled ? "'memberid':31,'disable':true," : "'memberid':31,");
        for (int i = 0; i < swaps.length; i += 2) {
            json = json.replace(swaps[i], swaps[i + 1]);
        }
        return Jobs.run(json);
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

    /** E2 under E1 and E3 beside them: E1 goes under E3, E2 out to the root, then E1 under E2, its child before; the batch saves the tree the moves made. */
    @Test
    public void anOrganisationMovedUnderItsFormerChildIsSavedThere() throws Exception {
        String out = run("{'treeNodeCheck':['lefttree','31',true]},{'treeNodeClick':['righttree','33']},{'click':'btnmove'},{'treeNodeCheck':['lefttree','31',false]},"
                + "{'treeNodeCheck':['lefttree','32',true]},{'treeNodeClick':['righttree','30']},{'click':'btnmove'},{'treeNodeCheck':['lefttree','32',false]},"
                + "{'treeNodeCheck':['lefttree','31',true]},{'treeNodeClick':['righttree','32']},{'click':'btnmove'},"
                + "{'click':'btnsubmit'},{'confirm':{'callBackId':'callBack_submit','result':'Yes'}}", false,
                "'parent':30,'isleaf':true,'level':2,'longnumber':'Entity!E1'", "'parent':30,'isleaf':false,'level':2,'longnumber':'Entity!E1'",
                "'parent':450,'isleaf':true,'level':2,'longnumber':'Entity!E1'", "'parent':450,'isleaf':false,'level':2,'longnumber':'Entity!E1'",
                "'parent':30,'isleaf':true,'level':2,'longnumber':'Entity!E2','dseq':2}", "'parent':31,'isleaf':true,'level':3,'longnumber':'Entity!E1!E2','dseq':2},"
                        + "{'id':33,'number':'E3','name':'三公司','model':7721,'dimension':3,'parent':30,'isleaf':true,'level':2,'longnumber':'Entity!E3','dseq':3}",
                "'parent':450,'isleaf':true,'level':2,'longnumber':'Entity!E2','dseq':2,", "'parent':451,'isleaf':true,'level':3,'longnumber':'Entity!E1!E2','dseq':2,",
                "'membersource':'4'}]}", "'membersource':'4'},{'id':453,'memberid':33,'number':'E3','name':'三公司','model':7721,'dimension':3,'view':45,'parent':450,"
                        + "'isleaf':true,'level':2,'longnumber':'Entity!E3','dseq':3,'isoffsetentry':'0','membersource':'4'}]}",
                "32, \\u0027E2\\u0027, 450,", "32, \\u0027E2\\u0027, 451,",
                "'insert into t_eb_viewmember values (452", "'insert into t_eb_viewmember values (453, 7721, 3, 45, 33, \\u0027E3\\u0027, 450, \\u00270\\u0027, "
                        + "\\u00270\\u0027)','insert into t_eb_viewmember values (452");
        assertTrue(out, out.contains("saved: eb_viewmember {parent=450, level=2, longnumber=Entity!E2, number=E2,"));
        assertTrue(out, out.contains("saved: eb_viewmember {parent=452, level=3, longnumber=Entity!E2!E1, number=E1,"));
    }
}
