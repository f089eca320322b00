/*
 * Opens the index-upgrade form after the job's SQL has created t_eb_schemevariable. It checks the
 * reported success line naming idx_eb_schemevar_id. Through a separate JDBC connection to
 * Launcher.DB_URL, it also checks that information_schema lists an index of that name.
 */
package kd.epm.eb.formplugin.upgrade;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import kd.bos.launcher.Launcher;
import kd.epm.eb.formplugin.Jobs;

public class EpmIndexUpgradeFormPluginTest {
    @Test
    public void openingTheFormIndexesTheExistingTables() throws Exception {
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.upgrade.EpmIndexUpgradeFormPlugin','formId':'eb_indexupgrade',"
                + "'sql':['create table if not exists t_eb_schemevariable (fid bigint)']}");
        assertTrue(out, out.contains("success: ") && out.contains("t_eb_schemevariable: idx_eb_schemevar_id"));
        try (Connection c = DriverManager.getConnection(Launcher.DB_URL);
                ResultSet rs = c.createStatement().executeQuery("select count(*) from information_schema.indexes"
                        + " where lower(index_name) = 'idx_eb_schemevar_id'")) {
            // A count query always yields exactly one row, so the result of next() needs no check.
            rs.next();
            assertTrue(rs.getInt(1) > 0);
        }
    }
}
