/*
 * Checks the property-value page. The left tree holds the batch's received properties, and the
 * grid holds the received values whose originpropid matches the focused property. The run helper
 * rebuilds the same batch and mappings on every call and then replays the given actions, so each
 * call starts from a fresh page.
 */
package kd.epm.eb.formplugin.erp.receive.property;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.erp.receive.ErpReceiveJobs;

public class ErpReceivePropertyValuePluginTest {
    private static final long BATCH = 9020000010701L;

    private static String run(String actions) throws Exception {
        // The value mapping's entitynumber ends in 9020000010711, which is the targetbizid of P1's
        // property mapping. With that mapping in place, VA is expected to show as already
        // received.
        return ErpReceiveJobs.run("kd.epm.eb.formplugin.erp.receive.property.ErpReceivePropertyValuePlugin", BATCH, 9020000010702L,
                "'eb_receive_data':[" + ErpReceiveJobs.received(BATCH, "eb_customproperty", 1, 91, "P1", "Prop1", "") + ","
                        + ErpReceiveJobs.received(BATCH, "eb_customproperty", 2, 92, "P2", "Prop2", "") + ","
                        + ErpReceiveJobs.received(BATCH, "eb_custompropertyvalue", 3, 93, "VA", "ValA", ",'originpropid':91") + ","
                        + ErpReceiveJobs.received(BATCH, "eb_custompropertyvalue", 4, 94, "VB", "ValB", ",'originpropid':91") + ","
                        + ErpReceiveJobs.received(BATCH, "eb_custompropertyvalue", 5, 95, "VC", "ValC", ",'originpropid':92") + "],"
                        + "'eb_erp_mappingrelation':[{'id':1,'model':9020000010702,'entitynumber':'eb_customproperty','originbizid':91,"
                        + "'origindatanumber':'P1','targetbizid':9020000010711},"
                        + "{'id':2,'model':9020000010702,'entitynumber':'eb_custompropertyvalue_9020000010711','origindatanumber':'VA'}]",
                actions);
    }

    @Test
    public void listsTheValuesOfTheFocusedPropertyMarkingThoseAlreadyReceived() throws Exception {
        String out = run("");
        // With no click, property 91 is in focus. VA and VB belong to it: VA has a value mapping
        // and gets tip 2, while VB has none and gets tip 1. VC belongs to 92 and stays out.
        assertTrue(out, out.contains("fields: {entryentity=[{id=93, number=VA, name=ValA, tip=2}, {id=94, number=VB, name=ValB, tip=1}]}"));
        // The tree has root 0, with one child per received property, in the order they were
        // received.
        assertTrue(out, out.contains("属性(0)[Prop1(91), Prop2(92)]"));
        // Only the tip cell of row 0, which is VA, is greyed.
        assertTrue(out, out.contains("state: entryentity.cellStyle = [tip[0] fore gray]"));
        // Clicking node 92 switches the grid to VC alone, with tip 1, because no mapping names it.
        out = run("{'treeNodeClick':['treeviewap','92']}");
        assertTrue(out, out.contains("fields: {entryentity=[{id=95, number=VC, name=ValC, tip=1}]}"));
    }
}
