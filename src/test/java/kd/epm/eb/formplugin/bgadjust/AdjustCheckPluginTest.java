/*
 * Opens eb_adjustcheck with a JSON list of over-balance cells as its adjustcheckbalance param,
 * then checks the grid rows and column visibility. The cell helper writes the JSON for one cell,
 * escaped so that it can sit inside the single-quoted param string. A second run without the param
 * checks that no rows appear and that the internal-company column stays hidden.
 */
package kd.epm.eb.formplugin.bgadjust;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class AdjustCheckPluginTest {
    /**
     * A null ic leaves icNumber out of the cell. The budget is fixed at 100, and balance is
     * inserted unquoted, so "-5" becomes the number -5.
     */
    private static String cell(int seq, String entity, String account, String ic, String balance) {
        // In the Java source, \\\" yields the two characters \" in the string, so the inner quotes
        // survive once the list is embedded in the outer JSON.
        return "{\\\"entitySeq\\\":" + seq + ",\\\"entityNumber\\\":\\\"" + entity + "\\\",\\\"entityName\\\":\\\"" + entity + " name\\\","
                + "\\\"accountNumber\\\":\\\"" + account + "\\\",\\\"accountName\\\":\\\"" + account + " name\\\",\\\"customDimsLongNumber\\\":\\\"\\\","
                + "\\\"metricNumber\\\":\\\"Money\\\",\\\"periodNumber\\\":\\\"M01\\\",\\\"period\\\":\\\"1月\\\"" + (ic == null ? "" : ",\\\"icNumber\\\":\\\"" + ic + "\\\"")
                + ",\\\"adjustCheckBudget\\\":100,\\\"adjustCheckBalance\\\":" + balance + "}";
    }

    @Test
    public void listsTheCellsOverTheirBalanceInEntityOrder() throws Exception {
        String run = "{'kind':'form','plugin':'kd.epm.eb.formplugin.bgadjust.AdjustCheckPlugin','formId':'eb_adjustcheck',"
                + "'controls':{'labelap':'kd.bos.form.control.Label'},'entries':{'entryentity':['seqnumber','entity','account','userdefineddim','metric',"
                + "'internalcompany','controltype','groupname','beyondflag','period','adjustcheckbudget','adjustcheckoccupation','execute','adjustcheckbalance']},"
                + "'params':{'adjustcheckbalance':'[" + cell(2, "E2", "A1", "IC1", "-5") + "," + cell(1, "E1", "A2", null, "-20") + "]'}}";
        String out = Jobs.run(run);
        assertTrue(out, out.contains("可用预算余额小于0，请重新调整以下维度成员预算数。"));
        assertTrue(out, out.contains("[{seqnumber=1, entity=E1 name, account=A2 name") && out.contains("adjustcheckbalance=-20}, {seqnumber=2, entity=E2 name"));
        // When a cell carries IC1, the internalcompany column is shown, while groupname stays
        // hidden.
        assertTrue(out, out.contains("internalcompany.visible = true") && out.contains("groupname.visible = false"));
        // Renaming the param key to none leaves the form without any adjustcheckbalance input.
        out = Jobs.run(run.replace("'params':{'adjustcheckbalance'", "'params':{'none'"));
        assertTrue(out, out.contains("internalcompany.visible = false") && !out.contains("seqnumber=1"));
    }
}
