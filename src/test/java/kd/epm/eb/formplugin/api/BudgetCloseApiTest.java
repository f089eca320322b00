/*
 * Calls the close web API through BudgetReturnApiTest's helpers, which seed the bill's occupations
 * of 100 and 40. Each call uses its own business model id, so it gets its own record table.
 */
package kd.epm.eb.formplugin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class BudgetCloseApiTest {
    @Test
    public void closesTheAmountAskedForTheApplier() throws Exception {
        String out = Jobs.run(BudgetReturnApiTest.input(13201, "BudgetCloseApi",
                "{'budgetappliernumber':'U7','data':[{'bostype':'er_bill','id':'B1','amount':120}]}"));
        assertTrue(out, out.contains("\"success\":true"));
        // A close of 120 writes off 100 on account 1 and the remaining 20 on account 2. Both rows
        // carry applier 7, the id of user U7.
        assertEquals("[1 -100 close B1 {\"applierId\":7}, 2 -20 close B1 {\"applierId\":7}]", BudgetReturnApiTest.writtenOff(13201).toString());
        out = Jobs.run(BudgetReturnApiTest.input(13202, "BudgetCloseApi", "{'budgetappliernumber':'U9','data':[{'bostype':'er_bill','id':'B1'}]}"));
        assertTrue(out, out.contains("\"success\":false") && out.contains("fail预算申请人U9不存在。"));
        // An unknown applier adds no write-off rows.
        assertEquals("[]", BudgetReturnApiTest.writtenOff(13202).toString());
    }
}
