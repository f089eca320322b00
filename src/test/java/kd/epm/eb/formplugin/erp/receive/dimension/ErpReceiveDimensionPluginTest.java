/*
 * Runs the dimension step of the receiving wizard on batch 9020000010901 through ErpReceiveJobs,
 * using records that ErpReceiveJobs.received builds. The first test gives three received
 * dimensions: one mapped to the Entity dimension, one mapped to custom dimension C1 and one
 * unmapped. Only the last two may appear as rows. The second test clears the receiving number of a
 * mapped row and checks that the row reverts to a new dimension.
 */
package kd.epm.eb.formplugin.erp.receive.dimension;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

import kd.epm.eb.formplugin.erp.receive.ErpReceiveJobs;

public class ErpReceiveDimensionPluginTest {
    @Test
    public void listsUnmappedAndCustomDimensionsLeavingOutThoseMappedToSystemOnes() throws Exception {
        long batch = 9020000010901L;
        // Received Entity maps to local Entity, C1 maps to local C1 (LocalCust), and C2 has no
        // mapping.
        String out = ErpReceiveJobs.run("kd.epm.eb.formplugin.erp.receive.dimension.ErpReceiveDimensionPlugin", batch, 9020000010902L,
                "'eb_receive_data':[" + ErpReceiveJobs.received(batch, "epm_dimension", 1, 61, "Entity", "Org", ",'tips':'received','mappingrelation':9020000010911") + ","
                        + ErpReceiveJobs.received(batch, "epm_dimension", 2, 62, "C1", "Cust1", ",'tips':'received','mappingrelation':9020000010912") + ","
                        + ErpReceiveJobs.received(batch, "epm_dimension", 3, 63, "C2", "Cust2", "") + "],"
                        + "'epm_model':[{'id':9020000010902,'number':'M10902','name':'M','reporttype':'7'}],"
                        + "'epm_dimension':[{'id':9020000010911,'model':9020000010902,'number':'Entity','name':'Org','dseq':1,'membermodel':'epm_entitymembertree'},"
                        + "{'id':9020000010912,'model':9020000010902,'number':'C1','name':'LocalCust','dseq':2,'membermodel':'epm_userdefinedmembertree'}]",
                "");
        // The mapped row takes the local record's number, name and id. The unmapped row gets
        // operate 新增 and tips needNew.
        assertTrue(out, Jobs.shown(out).contains("fields: {entryentity=[{id=1090102, disid=62, disname=Cust1, disnumber=C1, receivename=LocalCust, "
                + "receivenumber=C1, receiveid=9020000010912, tips=received}, {id=1090103, disid=63, "
                + "disname=Cust2, disnumber=C2, operate=新增, tips=needNew}]}"));
        // The first row, the one already mapped, is locked.
        assertTrue(out, out.contains("state: entryentity[0].lock = true"));
    }

    @Test
    public void clearingTheNumberOfAMappedRowMakesItNeedNewAgain() throws Exception {
        long batch = 9020000010901L;
        // Setting receivenumber to '' on row 0 is what drops the mapping.
        String out = ErpReceiveJobs.run("kd.epm.eb.formplugin.erp.receive.dimension.ErpReceiveDimensionPlugin", batch, 9020000010902L,
                "'eb_receive_data':[" + ErpReceiveJobs.received(batch, "epm_dimension", 2, 62, "C1", "Cust1", ",'tips':'setedMapping','mappingrelation':9020000010912") + "],"
                        + "'epm_dimension':[{'id':9020000010912,'model':9020000010902,'number':'C1','name':'LocalCust','membermodel':'epm_userdefinedmembertree'}]",
                "{'set':['receivenumber','',0]}");
        // The row loses its receiving id (0) and returns to needNew with operate 新增.
        assertTrue(out, out.contains("receiveid=0, tips=needNew") && out.contains("operate=新增}"));
    }
}
