/*
 * Checks that the property page of the receive wizard lists only the batch's eb_customproperty
 * rows, with the id, number and name taken from each received row, and marks each row by whether a
 * mapping for the target model already holds its number.
 */
package kd.epm.eb.formplugin.erp.receive.property;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.erp.receive.ErpReceiveJobs;

public class ErpReceivePropertyPluginTest {
    @Test
    public void listsTheBatchsCustomPropertiesMarkingThoseAlreadyReceived() throws Exception {
        String out = ErpReceiveJobs.run("kd.epm.eb.formplugin.erp.receive.property.ErpReceivePropertyPlugin",
                9020000009601L, 9020000009602L,
                "'eb_receive_data':[" + ErpReceiveJobs.received(9020000009601L, "eb_customproperty", 1, 21, "P1", "Prop1", "") + ","
                        + ErpReceiveJobs.received(9020000009601L, "eb_customproperty", 2, 22, "P2", "Prop2", "") + ","
                        + ErpReceiveJobs.received(9020000009601L, "eb_bizruleset", 3, 23, "R1", "Rule1", "") + "],"
                        + "'eb_erp_mappingrelation':[{'id':1,'model':9020000009602,'entitynumber':'eb_customproperty','origindatanumber':'P1'}]");
        // P1 has a mapping row for model 9020000009602, so it gets tip 2. P2 has none, so it gets
        // tip 1. The rule R1 is a different entity and does not appear.
        assertTrue(out, out.contains("entryentity=[{id=21, number=P1, name=Prop1, tip=2}, {id=22, number=P2, name=Prop2, tip=1}]"));
    }
}
