/*
 * Checks that the empty page, opened from a parent page, runs the callback stored in
 * EmptyPagePlugin.CONSUMER_MAP for its opener when button_click is pressed, and closes on
 * button_exit.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class EmptyPagePluginTest {
    @Test
    public void clickRunsTheCallbackThatItsOpenerRegisteredAndExitCloses() throws Exception {
        // The key is LOADING_CACHE_KEY plus 'opener1', the same value passed as parentPageId
        // below, so the callback runs only if the plugin finds it by its opener's page id.
        EmptyPagePlugin.CONSUMER_MAP.put(EmptyPagePlugin.LOADING_CACHE_KEY + "opener1",
                page -> page.getView().showMessage("callback ran"));
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.rulemanage.dynamic.EmptyPagePlugin','formId':'eb_empty_page',"
                + "'parentFormId':'eb_rulemanage','parentPageId':'opener1',"
                + "'controls':{'toolbarap':'kd.bos.form.control.Toolbar'},"
                + "'actions':[{'itemClick':['toolbarap','button_click']},{'itemClick':['toolbarap','button_exit']}]}");
        assertTrue(out, out.contains("callback ran"));
        assertTrue(out, out.contains("closed"));
        // The map held just this test's entry, so empty means the plugin removed it.
        assertTrue(EmptyPagePlugin.CONSUMER_MAP.isEmpty());
    }
}
