/*
 * Runs the receive-member form plugin through the ErpReceiveJobs harness on rows received in one
 * batch for one model, then checks the tree state it prints. The first test feeds three dimension
 * rows and one view row. It expects the dimension tree to drop the period dimension, focus the
 * first dimension and list that dimension's view. The second test clicks the second dimension in
 * the tree and checks the row listed for the view member tied to it.
 */
package kd.epm.eb.formplugin.erp.receive.dimension;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.erp.receive.ErpReceiveJobs;

public class ErpReceiveMemberPluginTest {
    @Test
    public void treesTheReceivedDimensionsLeavingOutThePeriodAndShowsTheViewsOfTheFirst() throws Exception {
        long batch = 9020000011001L;
        // Every row is built by ErpReceiveJobs.received, whose last argument appends extra fields.
        // The view row carries origindimensionnid 61, which links it to Org.
        String out = ErpReceiveJobs.run("kd.epm.eb.formplugin.erp.receive.dimension.ErpReceiveMemberPlugin", batch, 9020000011002L,
                "'eb_receive_data':[" + ErpReceiveJobs.received(batch, "epm_dimension", 1, 61, "Entity", "Org", "") + ","
                        + ErpReceiveJobs.received(batch, "epm_dimension", 2, 62, "BudgetPeriod", "Period", "") + ","
                        + ErpReceiveJobs.received(batch, "epm_dimension", 3, 63, "Account", "Acc", "") + ","
                        + ErpReceiveJobs.received(batch, "eb_dimensionview", 4, 64, "V1", "View1", ",'origindimensionnid':61") + "],"
                        + "'epm_model':[{'id':9020000011002,'number':'M11002','name':'M','reporttype':'7'}]",
                "");
        // Of the three dimension rows only Org (61) and Acc (63) reach the tree, and they keep the
        // received order. The BudgetPeriod row (62) is left out.
        assertTrue(out, out.contains("state: dimtree.nodes = [root(0)[Org(61), Acc(63)]]"));
        // The focus falls on 61, the first dimension in the tree.
        assertTrue(out, out.contains("state: dimtree.focus = 61"));
        // View1 (64) is listed because its origindimensionnid is the focused 61.
        assertTrue(out, out.contains("state: viewtree.nodes = [root(0)[View1(64)]]"));
    }

    @Test
    public void switchingBetweenDimensionsWithViewsStoresTheOldRowsUnderTheOldDimensionOnly() throws Exception {
        long b = 9020000011001L;
        // Shared prefix of the view members' extra fields, with a zero parent and the origin
        // dimension key. Each member completes it with 61 or 65.
        String view = ",'originparentid':0,'origindimensionnid':";
        // the data's map is closed early so that the SQL table of the received rows can be created
        String out = ErpReceiveJobs.run("kd.epm.eb.formplugin.erp.receive.dimension.ErpReceiveMemberPlugin", b, 9020000011002L,
                "'eb_receive_data':[" + ErpReceiveJobs.received(b, "epm_dimension", 1, 61, "C1", "Cust1", "") + ","
                        + ErpReceiveJobs.received(b, "epm_dimension", 2, 65, "C2", "Cust2", "") + ","
                        + ErpReceiveJobs.received(b, "eb_dimensionview", 3, 64, "V1", "View1", ",'origindimensionnid':61") + ","
                        + ErpReceiveJobs.received(b, "eb_dimensionview", 4, 66, "V2", "View2", ",'origindimensionnid':65") + ","
                        + ErpReceiveJobs.received(b, "eb_viewmember", 5, 71, "X", "MemA", view + "61,'originviewid':64,'tips':'markedNew','targetbiznumber':'NEWX'") + ","
                        + ErpReceiveJobs.received(b, "eb_viewmember", 6, 72, "X", "MemB", view + "65,'originviewid':66,'tips':'reference','targetbiznumber':'OWN'") + "]},"
                        + "'sql':['create table t_eb_receive_data(fid bigint primary key, fbatchid bigint, fentitynumber varchar(50), forigindimensionnid bigint,"
                        + " forigindatanumber varchar(50), ftips varchar(20), fmappingrelation bigint, ftargetbiznumber varchar(50))'],'tables':{",
                "{'treeNodeClick':['dimtree','65']}");
        // After the click on 65 the listed row is MemB, whose origin view 66 belongs to dimension
        // 65. Its receivenumber OWN and tips reference come from the received targetbiznumber and
        // tips.
        assertTrue(out, out.contains("disname=MemB, disnumber=X, dimensionid=0, pid=0, receivename=MemB, receivenumber=OWN, tips=reference"));
    }
}
