/*
 * Runs the INI file rule form with a preselected list of codes and scripted clicks, checking the
 * two entry grids and what OK hands back. The helper run puts the picked codes into the
 * defaultruleselect parameter and names the columns of the to-select and selected grids.
 */
package kd.epm.eb.formplugin.regularreport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class RpaIniFileRulePluginTest {
    private static String run(String picked, String actions) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.regularreport.RpaIniFileRulePlugin','formId':'eb_rpainifilerule',"
                + "'params':{'defaultruleselect':[" + picked + "]},'entries':{'toselectentryentity':['tobeselectobj','tobeselectnumber','isselect'],"
                + "'selectentryentity':['selectedobj','selectednumber']},'actions':[" + actions + "]}");
    }

    @Test
    public void theSelectedItemMovesRightAndOkReturnsThePickedCodesInOrder() throws Exception {
        // enterpriseCode starts on the right; moving row 1 of the left grid appends reportTypeCode
        // after it, leaving only period on the left.
        String out = run("'enterpriseCode'", "{'selectRows':['toselectentryentity',[1]]},{'click':'btngo'},{'click':'btnok'}");
        assertTrue(out, out.contains("fields: {toselectentryentity=[{tobeselectobj=期间, tobeselectnumber=period}], selectentryentity=["
                + "{selectedobj=企业编码, selectednumber=enterpriseCode}, {selectedobj=报表类型编码, selectednumber=reportTypeCode}]}"));
        // OK returns the right grid's codes in grid order and then closes.
        assertTrue(out, out.contains("returned: [enterpriseCode, reportTypeCode]\nclosed"));
    }

    @Test
    public void okWithNothingPickedIsRefused() throws Exception {
        // An empty pick leaves the right grid empty, so OK shows an error and the form stays open.
        String out = run("", "{'click':'btnok'}");
        assertTrue(out, out.contains("error: 右侧选项不可为空。"));
        assertFalse(out, out.contains("closed"));
    }
}
