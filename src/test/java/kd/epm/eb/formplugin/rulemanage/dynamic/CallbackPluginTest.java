/*
 * Opens the callback dialog under the rule editor with an empty CallbackPojo. OK hands {} back to
 * the parent and then closes, while cancel closes without returning anything.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class CallbackPluginTest {
    private static String run(String button) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.rulemanage.dynamic.CallbackPlugin','formId':'eb_callback',"
                + "'parentFormId':'eb_rulemanage','params':{'kd.epm.eb.common.pojo.CallbackPojo':'{}'},'actions':[{'click':'" + button + "'}]}");
    }

    @Test
    public void okHandsTheCallbackToTheParentAndCancelOnlyCloses() throws Exception {
        String ok = run("btnok");
        // The newline between the two entries checks that the return comes right before the close,
        // not only that both happen.
        assertTrue(ok, ok.contains("returned: {}\nclosed"));
        String cancel = run("btncancel");
        assertTrue(cancel, cancel.contains("closed"));
        assertFalse(cancel, cancel.contains("returned:"));
    }
}
