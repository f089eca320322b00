/*
 * Opens the examine-result form plug-in with check-report pairs and checks the id filter of the
 * cross page it opens in crosspanel.
 */
package kd.epm.eb.formplugin.examine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ExamineResultPluginTest {
    @Test
    public void showsTheResultsOfTheProcessesAndOfTheProcessBillPairsOnly() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.examine.ExamineResultPlugin','formId':'eb_examine_result',"
                + "'params':{'model':49000000001,'examineCheckReport':'[{\\'reportProcessId\\':49001},"
                + "{\\'reportProcessId\\':49002,\\'approveBillId\\':49102}]'},"
                + "'data':{'eb_examine_result_report':[{'id':49201,'reportprocess':49001},"
                + "{'id':49202,'reportprocess':49002,'approveBillId':49102},{'id':49203,'reportprocess':49002,'approveBillId':49999},"
                + "{'id':49204,'reportprocess':49003}]}}");
        assertTrue(out, out.contains("opened: eb_examine_cross [InContainer in crosspanel"));
        // Process 49001 has no bill, so its result 49201 counts. Process 49002 with bill 49102
        // keeps 49202 but not 49203, which has bill 49999. Result 49204 of process 49003 is not
        // asked for.
        assertTrue(out, out.contains("\"property\":\"id\",\"cp\":\"in\",\"value\":[49201,49202]"));
        assertTrue(out, out.contains("crosspanel.visible = true"));
    }
}
