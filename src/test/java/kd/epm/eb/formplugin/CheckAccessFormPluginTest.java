/*
 * Tests that opening eb_task through the access check plugin is cancelled with a message when
 * there is no parent form or the parent is eb_testformid, and that it opens under another parent
 * or when the isCanOpenPageByHyperlink parameter is "true".
 */
package kd.epm.eb.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheckAccessFormPluginTest {
    /**
     * The job is written with single quotes, which Jobs.run turns into double quotes; extra is
     * spliced inside the object, so it must begin with a comma.
     */
    private static String open(String extra) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.CheckAccessFormPlugin','formId':'eb_task'" + extra + "}");
    }

    @Test
    public void openWithoutParentIsCancelledWithItsMessage() throws Exception {
        // Dropping carriage returns lets the exact match hold on either line ending.
        assertEquals("open cancelled: eb_task\nmessage: 不允许通过超链接直接打开页面。\n", open("").replace("\r", ""));
    }

    @Test
    public void openFromTheTestFormCountsAsHyperlink() throws Exception {
        assertTrue(open(",'parentFormId':'eb_testformid'").startsWith("open cancelled"));
    }

    @Test
    public void openFromAParentFormOpens() throws Exception {
        assertTrue(open(",'parentFormId':'eb_model'").startsWith("form opened: eb_task"));
    }

    @Test
    public void hyperlinkParameterSetTrueLetsItOpen() throws Exception {
        String data = ",'data':{'eb_param':[{'id':1,'number':'isCanOpenPageByHyperlink','value':'true'}]}";
        assertTrue(open(data).startsWith("form opened: eb_task"));
    }

    @Test
    public void hyperlinkParameterNotTrueKeepsTheCheck() throws Exception {
        // Only the value "true" lifts the check, so "0" still cancels the open.
        String data = ",'data':{'eb_param':[{'id':1,'number':'isCanOpenPageByHyperlink','value':'0'}]}";
        assertTrue(open(data).startsWith("open cancelled"));
    }
}
