/*
 * Switches the other-data page's tab to variable, then to property twice. Splitting the log on
 * opened gives three parts, so exactly two pages open into basedataflex, the variable page and
 * then the property page, and the second property select opens nothing new.
 */
package kd.epm.eb.formplugin.erp.receive.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.erp.receive.ErpReceiveJobs;

public class ErpReceiveOtherListPluginTest {
    @Test
    public void opensTheVariablesFirstThenEachOtherTabOnce() throws Exception {
        String out = ErpReceiveJobs.run("kd.epm.eb.formplugin.erp.receive.other.ErpReceiveOtherListPlugin", 9020000010101L, 9020000010102L,
                "", "{'tabSelect':['tabap','variable']},{'tabSelect':['tabap','property']},{'tabSelect':['tabap','property']}");
        String[] opened = out.split("\nopened: ");
        assertEquals(out, 3, opened.length);
        assertTrue(out, opened[1].startsWith("eb_receive_other_variable [InContainer in basedataflex] {schemeContext="));
        assertTrue(out, opened[2].startsWith("eb_receive_other_property [InContainer in basedataflex] {schemeContext="));
    }
}
