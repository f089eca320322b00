/*
 * Sends the rule editor's custom events (delRule, newRule) to its custom control, with a payload
 * that names the focused rule id and the rule rows. The JSON the plugin sends back is then
 * checked. A deletion answers with updateModelPojo, without the deleted row and with focus on the
 * previous row. A read-only rule gets only a tip. An added rule gets the Account dimension, the
 * business model 98171 from the params, and the focus.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.ruleexec.RuleCaseData;

/** The rule editor's buttons (through its custom control): delete the rule in focus, add a rule; a read-only rule is not deleted. */
public class RuleButtonJsActionTest {
    /**
     * The payload quotes are written as \\' because the payload sits inside a single-quoted
     * launcher string.
     */
    private static String run(String event, String rows, String focus) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3','formId':'eb_rulemanage','params':{'model':98170,'bizModelId':98171},"
                + "'controls':{'customcontrolap':'kd.bos.ext.form.control.CustomControl'}," + RuleCaseData.input("") + ",'actions':[{'customEvent':['customcontrolap','"
                + event + "','{\\'focusIdString\\':\\'" + focus + "\\',\\'ruleManageRowPojoList\\':[" + rows + "]}']}]}");
    }

    /**
     * Ids and the model id travel as strings; readOnly is a bare boolean.
     */
    private static String row(String id, String number, boolean readOnly) {
        return "{\\'idString\\':\\'" + id + "\\',\\'numberString\\':\\'" + number + "\\',\\'modelIdLongString\\':\\'98170\\',\\'readOnlyBoolean\\':" + readOnly + "}";
    }

    @Test
    public void deletesTheRuleInFocusAndFocusesTheOneBefore() throws Exception {
        String out = run("delRule", row("11", "R1", false) + "," + row("12", "R2", false) + "," + row("13", "R3", false), "12");
        assertTrue(out, out.contains("\"frontMethodNameString\":\"updateModelPojo\""));
        assertTrue(out, out.contains("\"numberString\":\"R1\"") && out.contains("\"numberString\":\"R3\"") && !out.contains("\"numberString\":\"R2\""));
        // Deleting R2 (id 12) moves the focus to R1 (id 11), the row before it, and the version
        // string becomes 1.
        assertTrue(out, out.contains("\"versionString\":\"1\",\"focusIdString\":\"11\""));
    }

    @Test
    public void aReadOnlyRuleIsNotDeleted() throws Exception {
        String out = run("delRule", row("11", "R1", false) + "," + row("12", "R2", true), "12");
        assertTrue(out, out.contains("tip: 无法删除只读模式的R2规则。"));
        // With no updateModelPojo in the output, the rule list was not sent back at all.
        assertTrue(out, !out.contains("updateModelPojo"));
    }

    @Test
    public void addsABlankAccountRuleInFocus() throws Exception {
        String out = run("newRule", row("11", "R1", false) + "," + row("12", "R2", false), "11");
        assertTrue(out, out.contains("\"numberString\":\"R2\"") && out.contains("\"dimensionNumberString\":\"Account\""));
        // Takes the output from the last object that starts with ruleBatchIdString, where the new
        // rule is expected.
        String added = out.substring(out.lastIndexOf("{\"ruleBatchIdString\""));
        assertTrue(out, added.contains("\"businessModelIdLongString\":\"98171\""));
        // 12 is the length of "idString":" including its quotes, so the substring starts at the
        // id; splitting on the quote cuts it off at the closing quote.
        String id = added.substring(added.indexOf("\"idString\":\"") + 12).split("\"")[0];
        assertTrue(out, out.contains("\"focusIdString\":\"" + id + "\""));
    }
}
