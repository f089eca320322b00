/*
 * Exports by organisation over the full range with both templates and reads each zipped book's
 * cells. Org 2 gets only Sales, and its B4 stays empty as the cube holds no Org 2 figure.
 */
package kd.epm.eb.formplugin.report.excel.distask;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReportExportOrgExecutorTest {

    @Test
    public void eachOrganisationsBookHoldsItsReportsWithTheOrganisationAboveAndItsFigures() throws Exception {
        String out = ReportExportOrgSplitterTest.exportByOrg("ALL", "99500000031,99500000032");
        assertEquals("E1_Org 1.xlsx: Costs A1=Entity A2=Org 1 B3=V1 A4=A1 B4=100.0 A5=A2 B5=200.0 Sales A1=Entity A2=Org 1 B3=V1 A4=A3 B4=300.0\n"
                + "E2_Org 2.xlsx: Sales A1=Entity A2=Org 2 B3=V1 A4=A3 B4=\n", ReportExportOrgSplitterTest.files(out, true));
    }
}
