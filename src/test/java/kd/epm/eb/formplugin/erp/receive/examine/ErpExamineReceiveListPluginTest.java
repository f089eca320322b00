/*
 * Lists the one received examine, X1, of the batch with the formula taken from its originext. A
 * mapping row for X1 exists in the target model, and the row's tip is expected to be 2.
 */
package kd.epm.eb.formplugin.erp.receive.examine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.erp.receive.ErpReceiveJobs;

public class ErpExamineReceiveListPluginTest {
    @Test
    public void listsTheBatchsExaminesWithTheirFormulas() throws Exception {
        String out = ErpReceiveJobs.run("kd.epm.eb.formplugin.erp.receive.examine.ErpExamineReceiveListPlugin",
                9020000009801L, 9020000009802L,
                "'eb_receive_data':[" + ErpReceiveJobs.received(9020000009801L, "eb_examine", 1, 41, "X1", "Check1", ",'originext':'A>B'") + "],"
                        + "'eb_erp_mappingrelation':[{'id':1,'model':9020000009802,'entitynumber':'eb_examine','origindatanumber':'X1'}]");
        assertTrue(out, out.contains("entryentity=[{id=41, number=X1, name=Check1, tip=2, formula=A>B}]"));
    }
}
