/*
 * Runs the receiving view page with two received views of Entity, V1 with tip needNew and V2
 * already received and mapped to local view 9020000010312, while the target model already holds
 * views numbered V1 and V2, and then clicks OK.
 */
package kd.epm.eb.formplugin.erp.receive.dimension;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.erp.receive.ErpReceiveJobs;

public class ErpReceiveViewPluginTest {
    @Test
    public void marksUnreceivedViewsNewWithAFreeNumberAndLocksReceivedOnes() throws Exception {
        long batch = 9020000010301L;
        long model = 9020000010302L;
        String out = ErpReceiveJobs.run("kd.epm.eb.formplugin.erp.receive.dimension.ErpReceiveViewPlugin", batch, model,
                "'eb_receive_data':[" + ErpReceiveJobs.received(batch, "epm_dimension", 1, 81, "Entity", "Org", "") + ","
                        + ErpReceiveJobs.received(batch, "eb_dimensionview", 2, 82, "V1", "View1",
                                ",'origindimensionnid':81,'tips':'needNew'") + ","
                        + ErpReceiveJobs.received(batch, "eb_dimensionview", 3, 83, "V2", "View2",
                                ",'origindimensionnid':81,'tips':'received','mappingrelation':9020000010312") + "],"
                        + "'eb_dimensionview':[{'id':9020000010311,'model':9020000010302,'number':'V1','name':'Local1'},"
                        + "{'id':9020000010312,'model':9020000010302,'number':'V2','name':'Local2'}]",
                "{'click':'barok'}");
        // V1's number is already taken locally, so the row keeps the name View1, takes the free
        // number V1_1 and gets the tip markedNew.
        assertTrue(out, out.contains("{id=1030102, disdimname=Org, disdimnumber=Entity, disid=82, disname=View1, disnumber=V1, "
                + "receivename=View1, receivenumber=V1_1, tips=markedNew, "));
        // V2 shows the local name Local2 and keeps its number; its row, the second, is locked, and
        // OK closes the page.
        assertTrue(out, out.contains("{id=1030103, disdimname=Org, disdimnumber=Entity, disid=83, disname=View2, disnumber=V2, "
                + "receivename=Local2, receivenumber=V2, receiveid=V2, tips=received, "));
        assertTrue(out, out.contains("state: entryentity[1].lock = true\nclosed"));
    }
}
