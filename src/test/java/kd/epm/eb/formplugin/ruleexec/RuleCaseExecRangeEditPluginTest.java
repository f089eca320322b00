/*
 * Drives RuleCaseExecRangeEditPlugin on the range form through Jobs.run: the case ids, model,
 * business model and range text come in as parameters, then a number is set and save is run. The
 * first test checks the saved record, then reads the table over JDBC at Launcher.DB_URL. It
 * expects the new range to take the default flag from N0, an earlier range of the same cases. The
 * second test checks that a number already held by a range of the same cases is refused and
 * nothing is saved.
 */
package kd.epm.eb.formplugin.ruleexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import kd.bos.launcher.Launcher;

import kd.epm.eb.formplugin.Jobs;

public class RuleCaseExecRangeEditPluginTest {
    @Test
    public void saveCopiesParamsAndReturnsToParent() throws Exception {
        // The case ids go in as a JSON array string, and the 'refs:' field mapping lets the saved
        // record carry each case's number (C1, C3) beside its id.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.ruleexec.RuleCaseExecRangeEditPlugin','formId':'eb_rulecaseexecrange',"
                + "'params':{'ruleexeccaseids':'[93000000001,93000000003]','modelid':93000000000,'bizmodelid':93000000002,'execRange':'R1'},"
                + "'fields':{'eb_rulecaseexecrange':{'ruleexeccaseids':'refs:eb_ruleexeccase'}},"
                + "'data':{'eb_ruleexeccase':[{'id':93000000001,'number':'C1'},{'id':93000000003,'number':'C3'}],"
                + "'eb_rulecaseexecrange':[{'id':93000000011,'number':'N0','ruleexeccaseids':[{'fbasedataid_id':93000000001},{'fbasedataid_id':93000000003}]}]},"
                // the host keeps the check box "defaultshowstatus" in a char(1) column, as '1' or '0'
                + "'sql':['create table t_eb_rulecaseexecrange (fid bigint, fnumber varchar(20), fdefaultshowstatus char(1), fmodifierfield bigint, fmodifydatefield timestamp)',"
                + "'insert into t_eb_rulecaseexecrange (fid, fnumber, fdefaultshowstatus) values (93000000011, $$N0$$, $$1$$)'],"
                + "'operations':{'save':'save'},'actions':[{'set':['number','N1']},{'operate':'save'}]}");
        // Both cases must appear in the saved ruleexeccaseids, each with its id, number and _id
        // column.
        assertTrue(out, out.contains("saved: eb_rulecaseexecrange {ruleexeccaseids=[{fbasedataid=93000000001, fbasedataid.number=C1,")
                && out.contains("{fbasedataid=93000000003, fbasedataid.number=C3, fbasedataid.id=93000000003, fbasedataid_id=93000000003,"));
        assertFalse(out, out.contains("error:"));
        // The saved execrange is the execRange parameter 'R1' as passed.
        assertTrue(out, out.contains("execrange=R1"));
        assertTrue(out, out.contains("saveExecRangeSuccess"));
        // the new range is the default one, the other range of the same cases no longer
        StringBuilder found = new StringBuilder();
        // Rows are ordered by fnumber, so the expected text lists N0 before N1.
        try (Connection db = DriverManager.getConnection(Launcher.DB_URL); ResultSet rows = db.createStatement()
                .executeQuery("select fnumber, fdefaultshowstatus from t_eb_rulecaseexecrange order by fnumber")) {
            while (rows.next()) {
                found.append(rows.getString(1)).append('=').append(rows.getString(2)).append(' ');
            }
        }
        // N0 was inserted with '1' and must read '0' after the save, while N1 reads '1'.
        assertEquals("N0=0 N1=1 ", found.toString());
    }

    @Test
    public void numberTakenByARangeOfTheSameCasesIsRefused() throws Exception {
        // Only range N1 of case 93100000001 exists here, and the form tries to save a new range of
        // that same case under the number N1.
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.ruleexec.RuleCaseExecRangeEditPlugin','formId':'eb_rulecaseexecrange',"
                + "'params':{'ruleexeccaseids':'[93100000001]','modelid':93100000000,'bizmodelid':93100000002,'execRange':'R2'},"
                + "'data':{'eb_rulecaseexecrange':[{'id':93100000011,'number':'N1','ruleexeccaseids':[{'fbasedataid_id':93100000001}]}]},"
                + "'operations':{'save':'save'},'actions':[{'set':['number','N1']},{'operate':'save'}]}");
        // The refusal shows as an error, with neither a saved record nor the success message.
        assertTrue(out, out.contains("error: 编码已存在。"));
        assertFalse(out, out.contains("saved:"));
        assertFalse(out, out.contains("saveExecRangeSuccess"));
    }
}
