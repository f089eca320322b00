/*
 * Drives the save of the control bill check form through a scripted run and reads the text
 * returned. A valid number R9901 is saved with timedvalue 300, with application enabled and the
 * filter grid disabled. A number in Chinese characters gives a tip and no saved record, and so
 * does a missing number.
 */
package kd.epm.eb.formplugin.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ControlBillCheckPluginTest {
    /**
     * When number is null, the set action for number is left out of the action list entirely, so
     * only the name is set before the save operation runs.
     */
    private static String save(String number) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.control.ControlBillCheckPlugin','formId':'eb_controlbillcheck',"
                + "'operations':{'save':'save'},'controls':{'bill':'kd.bos.form.field.BasedataEdit','timefield':'kd.bos.form.field.BasedataEdit',"
                + "'operatorfield':'kd.bos.form.field.BasedataEdit','filtergridap':'kd.bos.form.control.FilterGrid'},"
                + "'actions':[" + (number == null ? "" : "{'set':['number','" + number + "']},") + "{'set':['name','N']},{'operate':'save'}]}");
    }

    @Test
    public void newRuleIsSavedWithTheDefaultTimedValue() throws Exception {
        String out = save("R9901");
        assertTrue(out, out.contains("state: application.enable = true") && out.contains("state: filtergridap.enable = false"));
        assertTrue(out, out.contains("saved: eb_controlbillcheck {number=R9901, name=N, timedvalue=300, id="));
    }

    @Test
    public void chineseNumberIsRefusedAndNothingSaved() throws Exception {
        String out = save("编码");
        assertTrue(out, out.contains("tip: 编码不允许输入中文。"));
        assertFalse(out, out.contains("saved:"));
        // no number at all: asked for one, nothing saved
        out = save(null);
        assertTrue(out, out.contains("tip: 请按要求填写“编码或名称”。"));
        assertFalse(out, out.contains("saved:"));
    }
}
