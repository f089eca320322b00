/*
 * Checks that the relation page lists only the batch's epm_dimensionrelation rows. No mapping data
 * is supplied, so each listed row is expected with tip 1.
 */
package kd.epm.eb.formplugin.erp.receive.relation;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.erp.receive.ErpReceiveJobs;

public class ErpReceiveRelationPluginTest {
    @Test
    public void listsTheBatchsDimensionRelationSchemes() throws Exception {
        String out = ErpReceiveJobs.run("kd.epm.eb.formplugin.erp.receive.relation.ErpReceiveRelationPlugin",
                9020000009701L, 9020000009702L,
                "'eb_receive_data':[" + ErpReceiveJobs.received(9020000009701L, "epm_dimensionrelation", 1, 31, "D1", "Rel1", "") + ","
                        + ErpReceiveJobs.received(9020000009701L, "eb_customproperty", 2, 32, "P1", "Prop1", "") + "]");
        // P1 is in the same batch, but its entity number is eb_customproperty, so it is filtered
        // out.
        assertTrue(out, out.contains("entryentity=[{id=31, number=D1, name=Rel1, tip=1}]"));
    }
}
