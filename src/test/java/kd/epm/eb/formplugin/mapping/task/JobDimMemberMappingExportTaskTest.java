/*
 * Reuses the mapping list run to test export. Two selected rows give a one-record tip. Exporting
 * 72 alone starts this task as a real-time job and ends in a file download.
 */
package kd.epm.eb.formplugin.mapping.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.mapping.DimMemberMappingListPluginTest;

public class JobDimMemberMappingExportTaskTest {
    @Test
    public void exportOfOneSelectedMappingRunsAsAJobAndDownloadsTheFile() throws Exception {
        String out = DimMemberMappingListPluginTest.run("", "{'select':[71,72]},{'itemClick':['toolbarap','export']},"
                + "{'select':[72]},{'itemClick':['toolbarap','export']}");
        assertTrue(out, out.contains("tip: 请选择一条记录进行导出。"));
        assertTrue(out, out.contains("opened: epbs_realtimejob") && out.contains("taskClassName=" + JobDimMemberMappingExportTask.class.getName()));
        assertTrue(out, out.contains("client action: download tempfile/download.do?"));
        // No line of the output may contain the word error anywhere.
        assertFalse(out, out.contains("error"));
    }
}
