/*
 * Checks the variable-value page. The left tree holds the batch's dimension variables, with the
 * period variable placed first and split into a year group and a period group. The grid shows the
 * eb_multivariable values under the clicked node. run rebuilds the same data on every call and
 * replays the actions given.
 */
package kd.epm.eb.formplugin.erp.receive.variable;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.erp.receive.ErpReceiveJobs;

public class ErpReceiveVariableValuePluginTest {
    private static final long BATCH = 9020000010801L;

    private static String run(String actions) throws Exception {
        // For BudgetPeriod values, originparentid is 1 or 2, matching the tree's group nodes 1 and
        // 2. Y1 and Y2 differ only in originext, and Y2 is expected in no grid. The single mapping
        // names Y1.
        return ErpReceiveJobs.run("kd.epm.eb.formplugin.erp.receive.variable.ErpReceiveVariableValuePlugin", BATCH, 9020000010802L,
                "'eb_receive_data':[" + ErpReceiveJobs.received(BATCH, "epm_dimension", 1, 61, "Entity", "Org", "") + ","
                        + ErpReceiveJobs.received(BATCH, "epm_dimension", 2, 62, "BudgetPeriod", "Period", "") + ","
                        + ErpReceiveJobs.received(BATCH, "eb_dimensionvariable", 3, 71, "VE", "VarE", ",'origindimensionnid':61") + ","
                        + ErpReceiveJobs.received(BATCH, "eb_dimensionvariable", 4, 72, "VP", "VarP", ",'origindimensionnid':62") + ","
                        + ErpReceiveJobs.received(BATCH, "eb_multivariable", 5, 81, "E1", "EntVal", ",'origindimensionnid':61") + ","
                        + ErpReceiveJobs.received(BATCH, "eb_multivariable", 6, 82, "M1", "Month", ",'origindimensionnid':62,'originparentid':1") + ","
                        + ErpReceiveJobs.received(BATCH, "eb_multivariable", 7, 83, "Y1", "Year", ",'origindimensionnid':62,'originparentid':2,'originext':'0'") + ","
                        + ErpReceiveJobs.received(BATCH, "eb_multivariable", 8, 84, "Y2", "YearX", ",'origindimensionnid':62,'originparentid':2,'originext':'1'") + "],"
                        + "'eb_erp_mappingrelation':[{'id':1,'model':9020000010802,'entitynumber':'eb_multivariable','origindatanumber':'Y1'}]",
                actions);
    }

    @Test
    public void putsThePeriodFirstAndListsItsPeriodAndYearValues() throws Exception {
        String out = run("");
        // With no click, the period variable's values M1 and Y1 are listed. Y1 is mapped, so it
        // gets tip 2.
        assertTrue(out, out.contains("fields: {entryentity=[{id=82, number=M1, name=Month, tip=1}, {id=83, number=Y1, name=Year, tip=2}]}"));
        // VP (72) precedes VE (71) even though VE was received first. Under VP, group 2 comes
        // before group 1, and VE's node shows the dimension name with the variable number in
        // brackets.
        assertTrue(out, out.contains("变量(0)[预算期间(72)[年变量(2), 期间变量(1)], Org（VE）(71)]"));
        out = run("{'treeNodeClick':['treeviewap','2']}");
        // Node 2 narrows the grid to the year value Y1.
        assertTrue(out, out.contains("fields: {entryentity=[{id=83, number=Y1, name=Year, tip=2}]}"));
        out = run("{'treeNodeClick':['treeviewap','71']}");
        // Node 71 shows the entity variable's value E1, with tip 1.
        assertTrue(out, out.contains("fields: {entryentity=[{id=81, number=E1, name=EntVal, tip=1}]}"));
    }
}
