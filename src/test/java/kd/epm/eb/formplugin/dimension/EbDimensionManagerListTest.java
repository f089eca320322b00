package kd.epm.eb.formplugin.dimension;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class EbDimensionManagerListTest {
    /** Behind the licence gate: a member search that finds nothing says so; the member found ("V 2") is the one the move takes up. */
    @Test
    public void theMemberFoundIsTheOneMoved() throws Exception {
        String out = Jobs.behindGate("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.EbDimensionManagerList',"
                + "'formId':'eb_dimensionmanagerlist','appId':'eb','params':{'model':97061}," + DimensionManagerListTest.CONTROLS
                + DimensionManagerListTest.data("eb_dimensionmanagerlist", "1")
                + "'actions':[{'search':['searchmember','v9']},{'search':['searchmember','V 2']},{'itemClick':['toolbarap','btn_upmove']}]}", "eb_dimensionmanagerlist");
        assertTrue(out, out.contains("tip: 未找到匹配项。\n") && out.contains("state: treeentryentity[0].expanded = true"));
        assertTrue(out, out.contains("saved: epm_versionmembertree {number=V2, parent=30, dseq=1,") && out.contains("saved: epm_versionmembertree {number=V1, parent=30, dseq=2,"));
    }
}
