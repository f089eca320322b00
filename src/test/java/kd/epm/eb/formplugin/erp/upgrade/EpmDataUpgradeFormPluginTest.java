/*
 * Runs the data-upgrade form plug-in against tables that the job creates through its sql list,
 * then reads t_perm_userpermdetail over JDBC to see which permission rows were written. SQL sets
 * up two models, 9401 of report type 7 and 9402 of type 1, each tied to one user through the
 * model-permission tables. One test expects rows for user 9411 of model 9401 under both
 * applications. The other records the upgrade as done and expects none.
 */
package kd.epm.eb.formplugin.erp.upgrade;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.launcher.Launcher;
import kd.epm.eb.formplugin.Jobs;

public class EpmDataUpgradeFormPluginTest {
    /**
     * Every job drops and recreates these tables, so each test starts from the same rows and an
     * empty t_perm_userpermdetail.
     */
    private static final String SQL = "'drop table if exists t_eb_model','create table t_eb_model(fid bigint, freporttype varchar(2))',"
            + "'insert into t_eb_model values(9401, 7),(9402, 1)',"
            + "'drop table if exists t_eb_modelperm','create table t_eb_modelperm(fid bigint, fmodelid bigint)',"
            + "'insert into t_eb_modelperm values(1, 9401),(2, 9402)',"
            + "'drop table if exists t_eb_modelpermentry','create table t_eb_modelpermentry(fid bigint, fusers bigint)',"
            + "'insert into t_eb_modelpermentry values(1, 9411),(2, 9412)',"
            + "'drop table if exists t_perm_userperm','create table t_perm_userperm(fid varchar(20), fuserid bigint, forgid bigint)',"
            + "'insert into t_perm_userperm values(101, 9411, 9401),(102, 9412, 9402)',"
            + "'drop table if exists t_perm_userpermdetail','create table t_perm_userpermdetail(fid varchar(20), fentryid varchar(40),"
            + " fseq int, fcontrolmode varchar(4), fpermitemid varchar(20), fentitytypeid varchar(40), fbizappid varchar(20),"
            + " fsource varchar(4), fbizroleid bigint, fuserid bigint, fdimtype varchar(20), fdimid bigint, fisincludesub varchar(2))'";

    @Test
    public void grantsTheSchemeMenusToTheUsersOfType7Models() throws Exception {
        // The bizapp data maps number bgmd to id A1 and epbs to id A2. These ids appear as
        // fbizappid in the expected rows.
        String json = "{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.upgrade.EpmDataUpgradeFormPlugin','formId':'eb_upgrade',"
                + "'data':{'bos_devportal_bizapp':[{'id':'A1','number':'bgmd'},{'id':'A2','number':'epbs'}]},"
                + "'sql':[" + SQL + "],'actions':[]}";
        // The rows are not read straight after the run; waitForRows polls until they appear.
        Jobs.run(json);
        List<String> rows = waitForRows(4);
        assertEquals(rows.toString(), 4, rows.size());
        // Fields follow the select list, and ordering by fbizappid and then fentitytypeid puts A1
        // first. The values 101, 9411 and 9401 come from the user-permission row of model 9401.
        assertEquals("101|10|47150e89000000ac|A1|eb_mc_scheme_notice|9411|epm_model|9401", rows.get(0));
        assertEquals("101|10|47150e89000000ac|A2|epbs_ctsy_tenant|9411|epm_model|9401", rows.get(1));
    }

    @Test
    public void doesNothingWhenTheUpgradeIsRecordedAsDone() throws Exception {
        // eb_updaterecord holds number ErpPermUpgradeFormPlugin with updated true.
        Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.upgrade.EpmDataUpgradeFormPlugin','formId':'eb_upgrade',"
                + "'data':{'bos_devportal_bizapp':[{'id':'A1','number':'bgmd'},{'id':'A2','number':'epbs'}],"
                + "'eb_updaterecord':[{'id':9421,'number':'ErpPermUpgradeFormPlugin','updated':true}]},"
                + "'sql':[" + SQL + "],'actions':[]}");
        Thread.sleep(1000);
        assertEquals(0, waitForRows(0).size());
    }

    /**
     * Polls up to 50 times, 100 ms apart, re-reading the whole table each time, and stops once at
     * least the expected number of rows is present. If that never happens, it returns the rows of
     * the last read, which are fewer.
     */
    private static List<String> waitForRows(int expected) throws Exception {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 50 && rows.size() < expected; i++) {
            Thread.sleep(100);
            rows.clear();
            // Each poll opens its own connection to Launcher.DB_URL and closes it together with
            // the statement and the result set.
            try (Connection c = DriverManager.getConnection(Launcher.DB_URL); Statement s = c.createStatement();
                 ResultSet r = s.executeQuery("select fid,fcontrolmode,fpermitemid,fbizappid,fentitytypeid,fuserid,fdimtype,fdimid"
                         + " from t_perm_userpermdetail order by fbizappid, fentitytypeid")) {
                while (r.next()) {
                    // Joins the eight selected columns with '|', which gives a row such as
                    // 101|10|...|9401.
                    StringBuilder b = new StringBuilder(r.getString(1));
                    for (int k = 2; k <= 8; k++) {
                        b.append('|').append(r.getString(k));
                    }
                    rows.add(b.toString());
                }
            }
        }
        Thread.sleep(200);
        return rows;
    }
}
