/*
 * Opens the export settings dialog with isSelExport true and page show type 1, picks member show
 * type 2 and clicks export. The returned map must carry the caller's flag unchanged together with
 * the chosen type, and then the dialog closes.
 */
package kd.epm.eb.formplugin.executeanalyse;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ExecuteAnalyseExportSettingPluginTest {
    @Test
    public void exportReturnsCallersFlagAndChosenShowTypeThenCloses() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseExportSettingPlugin',"
                + "'formId':'eb_exec_export','params':{'pageShowType':'1','isSelExport':true},"
                + "'controls':{'btn_export':'kd.bos.form.control.Button'},"
                + "'actions':[{'set':['memshowtype','2']},{'click':'btn_export'}]}");
        assertTrue(out, out.contains("returned: {isSelExport=true, memShowType=2}"));
        assertTrue(out, out.contains("closed"));
    }
}
