/*
 * Checks that the variable page lists each received dimension variable with the name of the
 * dimension that its origindimensionnid points to, looked up among the same batch's received
 * epm_dimension rows.
 */
package kd.epm.eb.formplugin.erp.receive.variable;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.erp.receive.ErpReceiveJobs;

public class ErpReceiveVariablePluginTest {
    @Test
    public void showsTheNameOfTheReceivedDimensionOfEachVariable() throws Exception {
        long batch = 9020000009901L;
        String out = ErpReceiveJobs.run("kd.epm.eb.formplugin.erp.receive.variable.ErpReceiveVariablePlugin", batch, 9020000009902L,
                "'eb_receive_data':[" + ErpReceiveJobs.received(batch, "eb_dimensionvariable", 1, 51, "V1", "Var1", ",'origindimensionnid':61") + ","
                        + ErpReceiveJobs.received(batch, "eb_dimensionvariable", 2, 52, "V2", "Var2", ",'origindimensionnid':69") + ","
                        + ErpReceiveJobs.received(batch, "epm_dimension", 3, 61, "Entity", "Org", "") + "]");
        // V1 points to 61, received as Org, so it shows Org. V2 points to 69, which the batch
        // lacks, so it keeps its own name, Var2.
        assertTrue(out, out.contains("entryentity=[{id=51, number=V1, name=Org, tip=1}, {id=52, number=V2, name=Var2, tip=1}]"));
    }
}
