/*
 * Passes two report rows to the search-content form as a byte-serialized list in the data
 * parameter, searches for "Beta", and clicks the report hyperlink of grid row 0. It expects the
 * Beta row to be listed, Alpha to be filtered out and the form to close.
 */
package kd.epm.eb.formplugin.workbench;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.Jobs;

public class SearchContentPLuginTest {
    /**
     * Each row carries only the tid and report keys, and the two rows differ in both.
     */
    private static HashMap<String, Object> row(String tid, String report) {
        HashMap<String, Object> row = new HashMap<>();
        row.put("tid", tid);
        row.put("report", report);
        return row;
    }

    @Test
    public void searchKeepsMatchingReportsAndClickReturnsIt() throws Exception {
        List<HashMap<String, Object>> rows = new ArrayList<>();
        rows.add(row("98000000001", "Alpha plan"));
        rows.add(row("98000000002", "Beta plan"));
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.workbench.SearchContentPLugin','formId':'eb_searchcontent',"
                + "'params':{'pageType':'report','modelId':98000000000,'data':'" + ObjectSerialUtil.toByteSerialized(rows) + "'},"
                + "'controls':{'searchap':'kd.bos.form.control.Search','entryentity':'kd.bos.form.control.EntryGrid','treeentryentity':'kd.bos.form.control.TreeEntryGrid'},"
                + "'actions':[{'search':['searchap','Beta']},{'hyperLinkClick':['entryentity','report',0]}]}");
        assertTrue(out, out.contains("Beta plan"));
        // Only the output from the first "fields:" onward is searched, so Alpha plan may appear
        // earlier. If there is no "fields:" line, indexOf returns -1 and substring throws, which
        // fails the test.
        assertFalse(out, out.substring(out.indexOf("fields:")).contains("Alpha plan"));
        assertTrue(out, out.contains("closed"));
    }
}
