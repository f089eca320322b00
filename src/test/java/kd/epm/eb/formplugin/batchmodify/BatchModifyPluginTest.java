/*
 * Runs the batch-modify operation on eb_batch_modify over templates 94101 and 94102, then reads
 * the database. The run creates t_eb_template with three all-zero rows, picks the
 * virtualmodeswitch key, sets the value to true and clicks btnok. The test then checks the
 * returned pojo, the success message shown on the parent list and the stored flags.
 */
package kd.epm.eb.formplugin.batchmodify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import kd.bos.launcher.Launcher;
import kd.epm.eb.formplugin.Jobs;

public class BatchModifyPluginTest {
    @Test
    public void okSetsTheChosenFlagOnTheSelectedTemplatesOnly() throws Exception {
        // idLongSet names two of the three inserted ids, so 94103 serves as the row that must not
        // change.
        String out = Jobs.run("{'kind':'operation','plugin':'kd.epm.eb.formplugin.batchmodify.BatchModifyPlugin',"
                + "'formId':'eb_batch_modify','parentFormId':'eb_templatelist',"
                + "'params':{'kd.epm.eb.common.pojo.BatchModifyPojo':'{\\'idLongSet\\':[94101,94102]}'},"
                + "'sql':['create table if not exists t_eb_template (fid bigint, frunrulewhenopen varchar(1),"
                + " fvirtualmodeswitch varchar(1), fsynccalcrule varchar(1))',"
                + "'insert into t_eb_template values (94101,0,0,0),(94102,0,0,0),(94103,0,0,0)'],"
                + "'controls':{'btnok':'kd.bos.form.control.Button'},"
                + "'actions':[{'set':['modify_key_combofied','virtualmodeswitch']},{'set':['value',true]},{'click':'btnok'}]}");
        // The returned JSON echoes the ids and adds keyString btnok, the button that was clicked.
        assertTrue(out, out.contains("returned: {\"idLongSet\":[94101,94102],\"keyString\":\"btnok\"}"));
        assertTrue(out, out.contains("parent eb_templatelist: success: 成功"));
        try (Connection c = DriverManager.getConnection(Launcher.DB_URL);
                ResultSet rs = c.createStatement().executeQuery("select fid, fvirtualmodeswitch, frunrulewhenopen"
                        + " from t_eb_template where fid between 94101 and 94103 order by fid")) {
            StringBuilder rows = new StringBuilder();
            while (rs.next()) {
                // Each row is written as fid, a colon, virtualmodeswitch and then
                // frunrulewhenopen, so 94101:10 means the switch became 1 and the run-rule flag
                // stayed 0.
                rows.append(rs.getLong(1)).append(':').append(rs.getString(2)).append(rs.getString(3)).append(' ');
            }
            // 94103 was not selected and keeps 00.
            assertEquals("94101:10 94102:10 94103:00 ", rows.toString());
        }
    }
}
