/*
 * Tests the test-form page: the normal-form button opens the typed form as a modal child of
 * eb_model, an empty form id opens nothing, and the URL-list button opens bos_list for the typed
 * form without a parent.
 */
package kd.epm.eb.formplugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TestFormIdPluginTest {
    private static String click(String formId, String button) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.TestFormIdPlugin','formId':'eb_testformid',"
                + "'actions':[{'set':['formid','" + formId + "']},{'click':'" + button + "'}]}");
    }

    @Test
    public void normalFormOpensTheTypedFormAsModalChildOfTheModel() throws Exception {
        assertTrue(click("eb_param", "btnnormalform").contains("opened: eb_param [Modal, parent eb_model]"));
    }

    @Test
    public void emptyFormIdOpensNothing() throws Exception {
        // The leading newline confines the match to a printed line that starts with "opened:".
        assertFalse(click("", "btnnormalform").contains("\nopened:"));
    }

    @Test
    public void urlListOpensTheListWithoutParent() throws Exception {
        assertTrue(click("eb_task", "btnurllist").contains("opened: bos_list [Modal] {} list of eb_task"));
    }
}
