/*
 * Runs the report display-setting dialog once through the Jobs harness. It opens as an operation
 * from a report process with default unit '1' and dimension display type 1, chooses to hide empty
 * rows, presses OK, then checks the page state and the values handed back.
 */
package kd.epm.eb.formplugin.reportscheme.v2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ReportShowSettingPluginTest {
    @Test
    public void okReturnsUnitDisplayAndSplitEmptyLineChoice() throws Exception {
        String out = Jobs.run("{'kind':'operation','plugin':'kd.epm.eb.formplugin.reportscheme.v2.ReportShowSettingPlugin',"
                + "'formId':'eb_reportshowsetting','parentFormId':'eb_reportprocess',"
                + "'data':{'eb_param':[{'id':44001,'number':'longNameNumDisplay','model':44000000001,'value':'btn_longname'}]},"
                + "'params':{'reportType':'1','reportProcessId':'4401','defaultUnit':'1','model':44000000001,'dimShowType':{'int':1}},"
                + "'controls':{'btn_ok':'kd.bos.form.control.Button','combo_dimmem':'kd.bos.form.field.ComboEdit'},"
                + "'actions':[{'set':['combo_emptyline','btn_hideemptyrows']},{'click':'btn_ok'}]}");
        assertTrue(out, out.contains("emptylinepanel.visible = true"));
        // The default unit '1' shows in the unit combo as btn_unit1, and OK returns that same
        // value as unit.
        assertTrue(out, out.contains("combo_unit=btn_unit1"));
        // Only the row choice was changed, so the returned map holds the picked emptyLineRow next
        // to the untouched column default btn_showemptycols and dimShow=show_dimnumber.
        assertTrue(out, out.contains("unit=btn_unit1") && out.contains("emptyLineRow=btn_hideemptyrows")
                && out.contains("emptyLineCol=btn_showemptycols") && out.contains("dimShow=show_dimnumber"));
    }
}
