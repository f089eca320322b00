/*
 * Runs the receiving member page on a batch of three received dimensions and one view that belongs
 * to Entity.
 */
package kd.epm.eb.formplugin.erp.receive.dimension;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.erp.receive.ErpReceiveJobs;

public class ErpReceiveMemberPluginTest {
    @Test
    public void treesTheReceivedDimensionsLeavingOutThePeriodAndShowsTheViewsOfTheFirst() throws Exception {
        long batch = 9020000011001L;
        String out = ErpReceiveJobs.run("kd.epm.eb.formplugin.erp.receive.dimension.ErpReceiveMemberPlugin", batch, 9020000011002L,
                "'eb_receive_data':[" + ErpReceiveJobs.received(batch, "epm_dimension", 1, 61, "Entity", "Org", "") + ","
                        + ErpReceiveJobs.received(batch, "epm_dimension", 2, 62, "BudgetPeriod", "Period", "") + ","
                        + ErpReceiveJobs.received(batch, "epm_dimension", 3, 63, "Account", "Acc", "") + ","
                        + ErpReceiveJobs.received(batch, "eb_dimensionview", 4, 64, "V1", "View1", ",'origindimensionnid':61") + "],"
                        + "'epm_model':[{'id':9020000011002,'number':'M11002','name':'M','reporttype':'7'}]",
                "");
        // BudgetPeriod is left out, so the tree holds Org and Acc under a root with id 0. Focus
        // falls on the first, 61, and the view tree shows View1 because its origindimensionnid is
        // 61.
        assertTrue(out, out.contains("state: dimtree.nodes = [root(0)[Org(61), Acc(63)]]"));
        assertTrue(out, out.contains("state: dimtree.focus = 61"));
        assertTrue(out, out.contains("state: viewtree.nodes = [root(0)[View1(64)]]"));
    }
}
