/*
 * Opens the import dialog, allowing only xlsx files and at most two, then sets the import type to
 * 2, uploads one file and clicks OK. An xlsx upload is returned to the parent with the type and
 * the file's name and URL, and the dialog closes. A csv upload is cancelled with the list of
 * supported types, and OK then only shows a tip.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ImportPluginTest {
    /**
     * The file name also forms the upload URL, so a.xlsx is stored at /u/a.xlsx.
     */
    private static String run(String fileName) throws Exception {
        return Jobs.run("{'kind':'import','plugin':'kd.epm.eb.formplugin.rulemanage.dynamic.ImportPlugin','formId':'eb_import',"
                + "'params':{'kd.epm.eb.common.pojo.ImportPojo':'{\\'supportFileTypeStringSet\\':[\\'xlsx\\'],\\'maximumQuantityInteger\\':2}'},"
                + "'controls':{'attachmentpanelap':'kd.bos.form.control.AttachmentPanel','btnok':'kd.bos.form.control.Button',"
                + "'download_template':'kd.bos.form.control.Button'},"
                + "'actions':[{'set':['import_type','2']},{'upload':['attachmentpanelap',[{'name':'" + fileName + "','url':'/u/" + fileName + "'}]]},{'click':'btnok'}]}");
    }

    @Test
    public void okReturnsTheUploadedFilesToTheParent() throws Exception {
        String out = run("a.xlsx");
        assertTrue(out, out.contains("state: download_template.visible = false"));
        // The returned parameter is JSON nested inside JSON, so its inner quotes appear escaped in
        // the output.
        assertTrue(out, out.contains("returned: {\"typeString\":\"btnok\",")
                && out.contains("\\\"importTypeString\\\":\\\"2\\\"") && out.contains("\\\"uploadFilePojoList\\\":[{\\\"nameString\\\":\\\"a.xlsx\\\",\\\"urlString\\\":\\\"/u/a.xlsx\\\"}]"));
        assertTrue(out, out.contains("closed"));
    }

    @Test
    public void unsupportedTypeIsRefusedAtUploadAndOkAsksForAFile() throws Exception {
        String out = run("a.csv");
        // The cancel message lists the supported types taken from supportFileTypeStringSet.
        assertTrue(out, out.contains("uploadCancelled = 请上传支持的文件类型：xlsx。"));
        // With the csv refused there are no files, so OK shows this tip and returns nothing.
        assertTrue(out, out.contains("tip: 请上传正确的文件。"));
        assertFalse(out, out.contains("returned:"));
    }
}
