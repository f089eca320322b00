/*
 * Drives the dimension manager form past the licence gate with Jobs.behindGate. All three tests
 * share one model fixture built from CONTROLS and data(). Each test patches that fixture text with
 * String.replace to change one property, such as a dimension's order, a view's usage or a member's
 * source. It then checks the tree, the button states, the tips and the saved member order in the
 * output log.
 */
package kd.epm.eb.formplugin.dimension;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DimensionManagerListTest {
    /**
     * Maps each control key to the framework class it runs as. The trailing comma lets data()
     * follow directly in the concatenated spec.
     */
    static final String CONTROLS = "'controls':{'dimtree':'kd.bos.form.control.TreeView','treeentryentity':'kd.bos.form.control.TreeEntryGrid',"
            + "'billlistap':'kd.bos.list.BillList','searchdim':'kd.bos.form.control.Search','searchview':'kd.bos.form.control.Search',"
            + "'searchmember':'kd.bos.form.control.Search','viewtree':'kd.bos.form.control.TreeView','model':'kd.bos.form.field.BasedataEdit',"
            + "'membername':'kd.bos.form.control.Label','splitcontainer_outside':'kd.bos.form.control.SplitContainer','splitcontainer_inside':'kd.bos.form.control.SplitContainer'},";

    /** A model (reporttype given) that user 1 manages, with its version dimension's root and two members, V1 before V2. */
    static String data(String formId, String reportType) {
        // The replace calls in the tests depend on exact substrings of this text. String.replace
        // returns the text unchanged when nothing matches, so editing these records can silently
        // turn a test's patch into a no-op. Only the Version dimension has members here; Entity
        // has none.
        return "'fields':{'" + formId + "':{'model':'ref:epm_model'}},'data':{'epm_model':[{'id':97061,'number':'M7','name':'体系7','reporttype':'" + reportType + "'}],"
                + "'epm_dimension':[{'id':97068,'number':'Version','name':'版本','shortnumber':'V','model':97061,'membermodel':'epm_versionmembertree','dseq':1,'issysdimension':true},"
                + "{'id':97070,'number':'Entity','name':'组织','shortnumber':'E','model':97061,'membermodel':'epm_entitymembertree','dseq':2}],"
                + "'epm_modelperm':[{'id':1,'model':97061,'modelpermentry':[{'id':2,'etype':'bos_user','eusers':1}]}],'epm_versionmembertree':["
                + "{'id':30,'number':'Version','name':'版本','model':97061,'dimension':97068,'enable':'1','membersource':'0','isleaf':false,'level':1,'dseq':1},"
                + "{'id':31,'number':'V1','name':'V 1','model':97061,'dimension':97068,'enable':'1','membersource':'0','parent':30,'isleaf':true,'level':2,'dseq':1},"
                + "{'id':32,'number':'V2','name':'V 2','model':97061,'dimension':97068,'enable':'1','membersource':'0','parent':30,'isleaf':true,'level':2,'dseq':2}]},";
    }

    /**
     * Behind the licence gate: the first dimension's members; the root cannot move up, V2 moves above V1 (their order saved). With 组织
     * first, which shows no member, a move does nothing.
     */
    @Test
    public void aMemberMovedUpSwapsItsOrderWithItsSibling() throws Exception {
        // The first btn_upmove runs before any row is selected and hits the root. Row 2 is then V2
        // (root 0, V1 1, V2 2), which is moved up.
        String out = Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.DimensionManagerList',"
                + "'formId':'epm_dimensionmanager','appId':'bgmd','params':{'model':97061}," + CONTROLS + data("epm_dimensionmanager", "2")
                + "'actions':[{'itemClick':['toolbarap','btn_upmove']},{'selectRows':['treeentryentity',[2]]},{'itemClick':['toolbarap','btn_upmove']}]}", "epm_dimensionmanager");
        // Version sorts before Entity by dseq (1 and 2), so the member panel shows the Version
        // dimension first.
        assertTrue(out, out.contains("state: dimtree.nodes = [null(root)[版本(V)(97068), 组织(E)(97070)]]") && out.contains("state: membername.text = 版本维度成员"));
        assertTrue(out, out.contains("tip: 当前行已经是该层次第一行。\n"));
        // Moving V2 up swaps the dseq values of the two siblings: V2 goes to 1 and V1 to 2, with
        // both still under root 30.
        assertTrue(out, out.contains("saved: epm_versionmembertree {number=V2, parent=30, dseq=1,") && out.contains("saved: epm_versionmembertree {number=V1, parent=30, dseq=2,"));
        // Setting Entity's dseq to 0 puts it ahead of Version, so the shown dimension is the one
        // without members.
        out = Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.DimensionManagerList','formId':'epm_dimensionmanager','appId':'bgmd',"
                + "'params':{'model':97061}," + CONTROLS + data("epm_dimensionmanager", "2").replace("'epm_entitymembertree','dseq':2", "'epm_entitymembertree','dseq':0")
                + "'actions':[{'itemClick':['toolbarap','btn_downmove']}]}", "epm_dimensionmanager");
        // With no member rows, btn_downmove must neither save nor fail.
        assertTrue(out, out.contains("membername.text = 组织维度成员") && !out.contains("error:") && !out.contains("saved:"));
    }

    /** Behind the licence gate: on a view that is not an analysis view no member button shows; on an analysis view they do. */
    @Test
    public void aViewThatIsNotAnAnalysisViewShowsNoMemberButtons() throws Exception {
        // The replace inserts view 97081 on the Version dimension just before the member list.
        // 'USAGE' is a placeholder that each run fills in.
        String run = "{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.DimensionManagerList','formId':'epm_dimensionmanager','appId':'bgmd',"
                + "'params':{'model':97061}," + CONTROLS + data("epm_dimensionmanager", "2").replace("'epm_versionmembertree':[",
                "'eb_dimensionview':[{'id':97081,'number':'VW1','model':97061,'dimension':97068,'usage':'USAGE'}],'epm_versionmembertree':[")
                + "'actions':[{'treeNodeClick':['viewtree','97081']}]}";
        // A usage value of 0 marks a view that is not an analysis view.
        String out = Jobs.behindGate(run.replace("USAGE", "0"), "epm_dimensionmanager");
        assertTrue(out, out.contains("state: btn_addmember.visible = false") && out.contains("state: btn_delmember.visible = false"));
        // With usage 1 the same view is an analysis view, and the add button shows.
        out = Jobs.behindGate(run.replace("USAGE", "1"), "epm_dimensionmanager");
        assertTrue(out, out.contains("state: btn_addmember.visible = true"));
    }

    /** Behind the licence gate, in an application other than EB: a preset member cannot be edited, its form does not open. */
    @Test
    public void aPresetMemberIsNotEditedOutsideEb() throws Exception {
        // The replaced substring matches only V1 (parent 30, dseq 1), so only V1 gets membersource
        // '1'. The link is clicked on row 1, which is V1.
        String out = Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.DimensionManagerList','formId':'epm_dimensionmanager','appId':'bgmd',"
                + "'params':{'model':97061}," + CONTROLS + data("epm_dimensionmanager", "2").replace("'membersource':'0','parent':30,'isleaf':true,'level':2,'dseq':1",
                "'membersource':'1','parent':30,'isleaf':true,'level':2,'dseq':1") + "'actions':[{'hyperLinkClick':['treeentryentity','number',1]}]}", "epm_dimensionmanager");
        // The "\n" prefix matches an opened: entry only at the start of a log line.
        assertTrue(out, out.contains("tip: 不允许修改预置成员。") && !out.contains("\nopened:"));
    }
}
