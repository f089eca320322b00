/*
 * Tests the export settings dialog for related execution records. JOB is a template whose %s takes
 * extra actions placed before the export click, and the caller always passes isExportAll true.
 */
package kd.epm.eb.formplugin.executeanalyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.execanalyse.RelQueryExecuteExportSetting;
import kd.epm.eb.formplugin.Jobs;

public class RelQueryExecuteRecordExportSettingPluginTest {
    private static final String JOB = "{'kind':'form','plugin':'kd.epm.eb.formplugin.executeanalyse.RelQueryExecuteRecordExportSettingPlugin',"
            + "'formId':'eb_relq_export','params':{'isExportAll':true},"
            + "'controls':{'btn_export':'kd.bos.form.control.Button'},'actions':[%s{'click':'btn_export'}]}";

    @Test
    public void exportReturnsTheSerializedSettingWithTheCallersExportAll() throws Exception {
        String out = Jobs.run(String.format(JOB, "{'set':['exportrange','1']},"));
        int at = out.indexOf("returned: ");
        assertTrue(out, at >= 0 && out.contains("closed"));
        // The returned value is read from just after "returned: ", which is 10 characters, up to
        // the end of that line, and it is then deserialised from Base64 into
        // RelQueryExecuteExportSetting.
        String base64 = out.substring(at + 10, out.indexOf('\n', at)).trim();
        RelQueryExecuteExportSetting setting = (RelQueryExecuteExportSetting) SerializationUtils.deSerializeFromBase64(base64);
        assertEquals(Boolean.TRUE, setting.isExportAll());
    }

    @Test
    public void withoutARangeTheDialogStaysOpen() throws Exception {
        // With no exportrange set, export must neither return a value nor close the dialog.
        String out = Jobs.run(String.format(JOB, ""));
        assertFalse(out, out.contains("returned:"));
        assertFalse(out, out.contains("closed"));
    }
}
