package kd.epm.eb.formplugin.dimension;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class EbDimensionManagerListTest {
    /** The budget dimension list of the budget application (eb) is behind the licence gate. */
    @Test
    public void theBudgetDimensionListIsRefusedWithoutALicence() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.dimension.EbDimensionManagerList',"
                + "'formId':'eb_dimensionmanagerlist','appId':'eb','params':{'model':97062}," + DimensionManagerListTest.CONTROLS
                + "'data':{'epm_model':[{'id':97062,'number':'M7','name':'体系7','reporttype':'1'}]},"
                + "'actions':[{'itemClick':['toolbarap','btn_addperiod']}]}");
        assertTrue(out, out.contains("open cancelled: eb_dimensionmanagerlist"));
        assertFalse(out, out.contains("opened:"));
    }
}
