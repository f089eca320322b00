/*
 * Runs the abstract base of the receiving pages directly through ErpReceiveJobs for batch 501 and
 * model 94700000007, sends the four wizard messages in order, and checks each is answered with
 * success: validate gives true, storeData the scheme context, getSaveData an empty map, and next
 * null.
 */
package kd.epm.eb.formplugin.erp.receive;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A receiving page answers the receiving wizard's messages. */
public class AbstractErpReceiveBaseFormPluginTest {
    @Test
    public void answersTheWizardsMessages() throws Exception {
        String out = ErpReceiveJobs.run("kd.epm.eb.formplugin.erp.receive.AbstractErpReceiveBaseFormPlugin", 501L, 94700000007L, "",
                "{'receiveMessage':'validate'},{'receiveMessage':'storeData'},{'receiveMessage':'getSaveData'},{'receiveMessage':'next'}");
        assertTrue(out, out.contains("answered validate: success, data true"));
        assertTrue(out, out.contains("answered storeData: success, data kd.epm.eb.business.erp.dto.ReceiveSchemeContext@"));
        assertTrue(out, out.contains("answered getSaveData: success, data {}"));
        assertTrue(out, out.contains("answered next: success, data null"));
    }
}
